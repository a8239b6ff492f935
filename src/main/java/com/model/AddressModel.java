/*
 * A bean with one text field, display_name, read and written through its getter and setter.
 */
package com.model;

public class AddressModel {

    private String display_name;

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }
}
