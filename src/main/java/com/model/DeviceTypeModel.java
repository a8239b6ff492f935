package com.model;

/** One device type (Gson: the "device types" array of getdevicetype). */
public class DeviceTypeModel {

    private String device_type;

    public String getDevice_type() {
        return device_type;
    }
}
