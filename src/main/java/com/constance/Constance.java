package com.constance;

import com.model.DriverModel;
import com.model.GeofenceModel;
import com.model.SelectedDeviceTypeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The session and selection state shared by every screen. The session fields are set at login and
 * restored by PreferenceManager.loadFromPrefs.
 */
public class Constance {

    public static String token = "";
    public static String userId = "";
    public static String user_name = "";
    public static String userType = "";
    public static String guestId = "";
    public static String deviceID = "";
    public static boolean logged_in = false;

    public static boolean isGoogleMap = false;
    public static boolean isGrpEdit = false;

    // Seconds between two group position refreshes.
    public static String refresh_value = "30";

    public static double Current_lat, Current_lon;
    // The constant default location (Zurich) where maps open before a tracker's data is shown.
    public static double D_lat = 47.3769, D_lon = 8.5417;

    public static int selectedTrackerPosition = 0;
    public static ArrayList<DriverModel> mDriverList = new ArrayList<>();
    public static List<SelectedDeviceTypeModel> listSelectedDeviceType = new ArrayList<>();
    public static GeofenceModel selectedGeofenceModel = new GeofenceModel();

    public static boolean isNaN(double value) {
        return Double.isNaN(value);
    }
}
