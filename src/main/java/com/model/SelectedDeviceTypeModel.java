package com.model;

/** The device type chosen for one tracker; the list is kept by PreferenceManager.setArrayList. */
public class SelectedDeviceTypeModel {

    private String trackingUName;
    private String deviceType;

    public String getTrackingUName() {
        return trackingUName;
    }

    public void setTrackingUName(String trackingUName) {
        this.trackingUName = trackingUName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
