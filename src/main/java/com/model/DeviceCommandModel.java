package com.model;

/** One command of a device type (Gson: the "Command Info" array of webgetcommand). */
public class DeviceCommandModel {

    private String name;
    private String command_string;

    public String getName() {
        return name;
    }

    public String getCommand_string() {
        return command_string;
    }
}
