/*
 * Carries one geofence to the list screen as plain strings set one by one through setters. Every
 * value stays as the text it was given; nothing here parses or checks it, so an unset field reads
 * back as null. The checked flag is the only non-text state and starts false.
 */
package com.model;

/** One geofence of a tracker, filled from the fence list reply. */
public class GeofenceModel {

    private String id;
    private String options;
    private String type;
    /**
     * type, options and param are stored verbatim; any format they follow is decided by the code
     * that sets and reads them.
     */
    private String param;
    private String commentName;
    private String emailOrNumber;
    private String inside;
    /**
     * The last latitude, longitude and update time are separate strings, so a caller building a
     * map point must parse each one itself and handle a null or blank value there.
     */
    private String lastLatitude;
    private String lastLongitude;
    private String lastUpdateDateTime;
    // Marked for deletion in the list.
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getCommentName() {
        return commentName;
    }

    public void setCommentName(String commentName) {
        this.commentName = commentName;
    }

    public String getEmailOrNumber() {
        return emailOrNumber;
    }

    public void setEmailOrNumber(String emailOrNumber) {
        this.emailOrNumber = emailOrNumber;
    }

    public void setInside(String inside) {
        this.inside = inside;
    }

    public String getLastLatitude() {
        return lastLatitude;
    }

    public void setLastLatitude(String lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public String getLastLongitude() {
        return lastLongitude;
    }

    public void setLastLongitude(String lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    public String getLastUpdateDateTime() {
        return lastUpdateDateTime;
    }

    public void setLastUpdateDateTime(String lastUpdateDateTime) {
        this.lastUpdateDateTime = lastUpdateDateTime;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
