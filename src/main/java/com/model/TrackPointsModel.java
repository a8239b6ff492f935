/*
 * A mutable bean for one track point. Its coordinates put longitude first, so a map point needs
 * the two halves of the comma split swapped: "72.5,23.0" gives latitude 23.0 and longitude 72.5.
 */
package com.model;

/** One point of a day's track: name, description ("... Spd:NN,id") and "longitude,latitude". */
public class TrackPointsModel {

    private String name;
    private String description;
    private String coordinates;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }
}
