/*
 * A mutable bean for one trip row; every field is a string filled through its setter, so nothing
 * is parsed or validated here and an unset field reads back null.
 */
package com.model;

/** One trip of the report: start and end time and address, and the distance. */
public class TimeAndAddressModel {

    private String date_time;
    private String address;
    private String end_date_time;
    private String endAddress;
    /**
     * distance is text, so any unit and formatting travel with it as given, and summing or sorting
     * distances needs parsing by the caller.
     */
    private String distance;

    public String getDate_time() {
        return date_time;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEnd_date_time() {
        return end_date_time;
    }

    public void setEnd_date_time(String end_date_time) {
        this.end_date_time = end_date_time;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
