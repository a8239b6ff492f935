package com.model;

/** One position of the trip report: "lat,lon" and its time "MM/dd/yyyy h:mm:ss a". */
public class StatsModel {

    private String coordinates;
    private String description;

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
