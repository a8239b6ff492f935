package com.prinenix.onlinetracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.constance.Constance;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.model.SelectedDeviceTypeModel;

import java.util.ArrayList;

/**
 * Keeps the login session, the map type, the zoom of the group map and the device type chosen for
 * each tracker in the app's SharedPreferences. The store methods commit by themselves; setArrayList
 * and clearPrefs are committed by commitPrefs.
 */
public class PreferenceManager {

    private static final String PREFS_NAME = "onlinetracking";
    private static final String KEY_DEVICE_TYPES = "selected_device_types";
    private static final String KEY_MAP_TYPE = "isGoogleMap";
    private static final String KEY_ZOOM = "zoom_value";

    private final Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PreferenceManager(Context context) {
        this.context = context;
    }

    public SharedPreferences getPrefs() {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }

    public SharedPreferences.Editor editPrefs() {
        editor = getPrefs().edit();
        return editor;
    }

    private SharedPreferences.Editor editor() {
        return editor != null ? editor : editPrefs();
    }

    public boolean commitPrefs() {
        return editor().commit();
    }

    public void clearPrefs() {
        editor().clear();
    }

    /** Saves the session fields of Constance and commits. */
    public void storeInPrefs() {
        editor().putString("token", Constance.token)
                .putString("userId", Constance.userId)
                .putString("user_name", Constance.user_name)
                .putString("userType", Constance.userType)
                .putString("guestId", Constance.guestId)
                .putString("deviceID", Constance.deviceID)
                .putBoolean("logged_in", Constance.logged_in)
                .commit();
    }

    /** Restores the session fields and the device-type list into Constance; absent keys keep their values. */
    public void loadFromPrefs() {
        SharedPreferences p = getPrefs();
        Constance.token = p.getString("token", Constance.token);
        Constance.userId = p.getString("userId", Constance.userId);
        Constance.user_name = p.getString("user_name", Constance.user_name);
        Constance.userType = p.getString("userType", Constance.userType);
        Constance.guestId = p.getString("guestId", Constance.guestId);
        Constance.deviceID = p.getString("deviceID", Constance.deviceID);
        Constance.logged_in = p.getBoolean("logged_in", Constance.logged_in);
        String list = p.getString(KEY_DEVICE_TYPES, null);
        if (list != null) {
            Constance.listSelectedDeviceType = new Gson().fromJson(list, new TypeToken<ArrayList<SelectedDeviceTypeModel>>() {
            }.getType());
        }
    }

    /** Puts Constance.listSelectedDeviceType as JSON; commitPrefs saves it. */
    public void setArrayList() {
        editor().putString(KEY_DEVICE_TYPES, new Gson().toJson(Constance.listSelectedDeviceType));
    }

    public boolean getMapTypeFromPref() {
        Constance.isGoogleMap = getPrefs().getBoolean(KEY_MAP_TYPE, Constance.isGoogleMap);
        return Constance.isGoogleMap;
    }

    public void storeMapTypeInPref() {
        editor().putBoolean(KEY_MAP_TYPE, Constance.isGoogleMap).commit();
    }

    public String getZoomValue() {
        return getPrefs().getString(KEY_ZOOM, "16");
    }

    public void setZoomValue(String zoomValue) {
        editor().putString(KEY_ZOOM, zoomValue).commit();
    }
}
