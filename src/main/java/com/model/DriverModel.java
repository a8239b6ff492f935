/*
 * Holds one tracker's identifiers and names in read-only fields; being Serializable lets a list of
 * them travel as an Intent extra, as AddGroupActivity reads trackerList.
 */
package com.model;

import java.io.Serializable;

/** One tracker of the account (Gson: the "trackingID" array of get-trackers). */
public class DriverModel implements Serializable {

    private String id;
    private String name;
    private String driver;
    private String trackinguname;
    private String server;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDriver() {
        return driver;
    }

    public String getTrackinguname() {
        return trackinguname;
    }

    public String getServer() {
        return server;
    }
}
