package com.model;

/** The latest position of one tracker of a group (Gson: the "tr_details" array). */
public class GroupPlaceMark {

    private String name;
    private String driver;
    private String description;
    private String coordinates;

    public String getName() {
        return name;
    }

    public String getDriver() {
        return driver;
    }

    public String getDescription() {
        return description;
    }

    /** "longitude,latitude". */
    public String getCoordinates() {
        return coordinates;
    }
}
