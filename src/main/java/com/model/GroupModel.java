/*
 * A group as Gson fills it: name, id and member trackers; only the name has a setter, and
 * trackerList stays null when the reply omits it.
 */
package com.model;

import java.util.ArrayList;

/** One group of trackers (Gson: the "data" array of groupdetails). */
public class GroupModel {

    private String groupName;
    private String groupID;
    private ArrayList<DriverModel> trackerList;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupID() {
        return groupID;
    }

    public ArrayList<DriverModel> getTrackerList() {
        return trackerList;
    }
}
