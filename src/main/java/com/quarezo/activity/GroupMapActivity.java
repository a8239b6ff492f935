/*
 * Shows the latest positions of one tracked group, or of every group the user may see, as labelled
 * pins on a map, and refreshes them on a timer. onCreate first starts a permission activity, and
 * only a RESULT_OK return runs init, which loads the map asynchronously and sends the first
 * position request. Requests go out through VolleyRequestCommon with an encrypted data field, and
 * their replies are handled in onTaskComplete by request code: 209 for positions, 210 for logout
 * and 212 for token refresh. The map and the fetched list can arrive in either order, so both
 * onMapReady and the 209 reply call updateMyLocation, which draws only when both exist. Settings
 * kept in Constance and the preferences set the poll interval and the zoom.
 */
package com.quarezo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Lansato.TaskListener;
import com.Lansato.VolleyRequestCommon;
import com.constance.Constance;
import com.constance.UTILS;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.ui.IconGenerator;
import com.quarezo.customInfoWindow.InfoWindow;
import com.quarezo.customInfoWindow.InfoWindowManager;
import com.quarezo.customInfoWindow.MapInfoWindowFragment;
import com.quarezo.fragment.InfoWindowForAddress;
import com.model.GroupPlaceMark;
import com.prinenix.onlinetracking.LocationPermissionActivity;
import com.prinenix.onlinetracking.LoginActivity;
import com.prinenix.onlinetracking.PreferenceManager;
import com.prinenix.onlinetracking.R;
import com.prinenix.onlinetracking.WebViewForPdf;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own map-ready callback, as the click listener for the settings icon and the two
 * map type tabs, and as the task listener for network replies.
 */
public class GroupMapActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener,TaskListener {
    /**
     * Zoom level as text. It is read from preferences in onCreate and rewritten by the settings
     * dialog, which clamps it to 14..22; onMapReady does not use it and opens at zoom 17.
     */
    public String zoom_value = "";
    TextView satelliteView, standardView;
    /**
     * Selected map type. onMapReady and onConfigurationChanged read it, so a choice made before
     * the map loads still applies.
     */
    boolean isSatelliteView = false;
    ImageView imageViewSettings;
    AlertDialog alertSetting;
    AlertDialog alert;
    GoogleMap googleMap;
    /**
     * Latest fetched positions. Each 209 reply replaces the list as a whole, and its size decides
     * whether the poll sends a request and whether updateMyLocation draws.
     */
    public ArrayList<GroupPlaceMark> mGroupPlaceMarkList = new ArrayList<>();
    /**
     * Set from the launching intent: true fetches all groups, false fetches only groupId. Without
     * an isALL extra both keep their defaults, so the request sends an empty groupId.
     */
    boolean isALL = false;
    String groupId="";
    /**
     * Created anew in onResume, so the runnable and onPause always use the handler of the current
     * resume.
     */
    private Handler mHandlerNew;
    /**
     * Polling loop on the main thread. Once a list has been fetched, it asks for the positions again
     * (without the loading dialog) and then reschedules itself; the request-code 209 reply redraws
     * the markers. It runs from onResume to onPause.
     */
    private Runnable mRunnableNew = new Runnable() {
        @Override
        public void run() {
            try {
                if (mGroupPlaceMarkList.size()>0){
                    callGetGroupDetailsAPI(false);
                }
                // Constance.refresh_value is in seconds, so 30 gives a 30000 ms delay. If it does
                // not parse, the catch below swallows the exception and nothing is rescheduled, so
                // polling stays stopped until the next onResume.
                int refresh = Integer.parseInt(Constance.refresh_value);
                int mtime = refresh * 1000;
                // Removing first keeps at most one pending run, even if the runnable had already
                // been posted again.
                mHandlerNew.removeCallbacks(mRunnableNew);
                mHandlerNew.postDelayed(mRunnableNew, mtime);
            } catch (Exception e) {
            }

        }
    };
    private PreferenceManager mPrefs;
    private VolleyRequestCommon volleyRequestCommon;
    InfoWindowManager infoWindowManager;
    /**
     * Holds the snippet text of each drawn marker in draw order; it is cleared together with the
     * map on every redraw.
     */
    ArrayList<String> toastGroupMarker=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyRequestCommon = new VolleyRequestCommon(this);
        mPrefs = new PreferenceManager(this);
        mPrefs.getPrefs();
        mPrefs.loadFromPrefs();
        mPrefs.editPrefs();
        zoom_value = mPrefs.getZoomValue();
        setContentView(R.layout.activity_layout_group_map);

        // Both extras are read only when isALL is present; groupName is read later, in init.
        if (getIntent().hasExtra("isALL")){
            isALL = getIntent().getBooleanExtra("isALL",false);
            groupId = getIntent().getStringExtra("groupId");
        }
        // check location permission before showing the map
        Intent intent = new Intent(GroupMapActivity.this, LocationPermissionActivity.class);
        // init runs only from onActivityResult, so no map and no request exist until the
        // permission activity returns.
        startActivityForResult(intent, REQUEST_CODE_LOCATION_PERM);
    }
    private static final int REQUEST_CODE_LOCATION_PERM = 103; // request code for LocationPermissionActivity

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, a cancel included, leaves the screen without a map and without
        // requests; the polling runnable still runs but finds an empty list.
        if (requestCode == REQUEST_CODE_LOCATION_PERM) {
            // go ahead only when the permission check was successful
            if (resultCode == RESULT_OK) {
                init();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem logout_item = menu.findItem(R.id.action_logout);
        logout_item.setVisible(true);
        MenuItem help_item = menu.findItem(R.id.action_help);
        help_item.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch still falls through to the superclass call below.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_logout:
                CreateDialog();

                break;
            case R.id.action_help:
                startActivity(new Intent(GroupMapActivity.this, WebViewForPdf.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for logout confirmation. OK sends device_id and token as request 210 when a network is
     * available and otherwise shows the network alert; the reply is handled in onTaskComplete.
     */
    private void CreateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getApplicationContext().getResources().getString(R.string.logout_message))
                .setCancelable(false)
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        JSONObject parameters = new JSONObject();
                        try {
                            parameters.put("device_id", Constance.deviceID);
                            parameters.put("token", Constance.token);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (UTILS.isNetworkAvailable(GroupMapActivity.this)) {
                            callLogOutAPI(parameters);
                        }else {
                            UTILS.showNetworkAlertDialog(GroupMapActivity.this);
                        }
                    }
                })
                .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alert = builder.create();
        alert.show();
    }


    public void init() {
        // groupName from the intent becomes the action bar title; the up arrow is handled as
        // finish in onOptionsItemSelected.
        String name = getIntent().getStringExtra("groupName");
        getSupportActionBar().setTitle(name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        satelliteView = findViewById(R.id.satelliteView);
        standardView = findViewById(R.id.standardView);
        imageViewSettings = findViewById(R.id.imageViewSettings);
        // The layout must host a MapInfoWindowFragment with this id, because the cast, getMapAsync
        // and the info window manager all rely on it.
        MapInfoWindowFragment mapFragment = (MapInfoWindowFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentMapGroup);
        mapFragment.getMapAsync(this);
        // Marker clicks open their windows through this manager; hide-on-fling closes an open
        // window when the map is flung.
        infoWindowManager = mapFragment.infoWindowManager();
        infoWindowManager.setHideOnFling(true);
        // isSatelliteView is false on first run, so the standard tab starts selected with white
        // text.
        if (isSatelliteView) {
            satelliteView.setSelected(true);
            satelliteView.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            standardView.setSelected(true);
            standardView.setTextColor(getResources().getColor(android.R.color.white));
        }
        // Keeps the display on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        imageViewSettings.setOnClickListener(this);
        satelliteView.setOnClickListener(this);
        standardView.setOnClickListener(this);
        if (UTILS.isNetworkAvailable(GroupMapActivity.this)) {
            callGetGroupDetailsAPI(true);
        }else {
            UTILS.showNetworkAlertDialog(GroupMapActivity.this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isSatelliteView) {
            System.gc();
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            standardView.setSelected(false);
            standardView.setTextColor(getResources().getColor(R.color.colorPrimary));
            satelliteView.setSelected(true);
            satelliteView.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            System.gc();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            satelliteView.setSelected(false);
            satelliteView.setTextColor(getResources().getColor(R.color.colorPrimary));
            standardView.setSelected(true);
            standardView.setTextColor(getResources().getColor(android.R.color.white));
        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMapType(isSatelliteView ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // The first view centers on Constance.D_lat and D_lon at zoom 17; each pin drawn later
        // moves the camera to itself without changing the zoom.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Constance.D_lat, Constance.D_lon), 17));
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The offsets place the custom info window relative to the marker; the window
                // shows the marker's snippet through InfoWindowForAddress, and toggle opens or
                // closes it.
                int offsetX = (int) getResources().getDimension(R.dimen.marker_offset_x);
                int offsetY = (int) getResources().getDimension(R.dimen.marker_offset_y);
                InfoWindow.MarkerSpecification markerSpec = new InfoWindow.MarkerSpecification(offsetX, offsetY);
                InfoWindow infoWindow = new InfoWindow(marker, markerSpec, new InfoWindowForAddress(marker.getSnippet()));
                infoWindowManager.toggle(infoWindow, true);
                // Returning false also leaves the map's default click handling in place.
                return false;
            }
        });
        // A reply that came before the map is drawn now.
        if (mGroupPlaceMarkList.size() > 0) {
            updateMyLocation();
        }
    }

    @Override
    public void onClick(View view) {
        // Each map type case sets the map type, swaps the selected state and colors between the
        // two tabs and stores the choice in isSatelliteView.
        switch (view.getId()) {
            case R.id.imageViewSettings: {
                CreateAlertDialog();
            }
            break;
            case R.id.satelliteView: {

                System.gc();
                // Before onMapReady there is no map yet; onMapReady then applies isSatelliteView.
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                standardView.setSelected(false);
                standardView.setTextColor(getResources().getColor(R.color.colorPrimary));
                satelliteView.setSelected(true);
                satelliteView.setTextColor(getResources().getColor(android.R.color.white));
                isSatelliteView = true;

            }
            break;
            case R.id.standardView: {

                System.gc();
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                satelliteView.setSelected(false);
                satelliteView.setTextColor(getResources().getColor(R.color.colorPrimary));
                standardView.setSelected(true);
                standardView.setTextColor(getResources().getColor(android.R.color.white));
                isSatelliteView = false;

            }
            break;
            default: {

            }
            break;
        }
    }


    //Setting Dialog
    private void CreateAlertDialog() {
        // The fields start from the current poll interval and zoom; Done checks and clamps them,
        // and Cancel keeps the earlier values.
        View view = LayoutInflater.from(this).inflate(R.layout.setting2, null);
        final EditText editTextRefresh = view.findViewById(R.id.editTextRefresh);
        final EditText editTextZoomLevel = view.findViewById(R.id.editTextZoomLevel);

        editTextRefresh.setText(Constance.refresh_value);
        editTextZoomLevel.setText(zoom_value);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Check that both fields are filled
                if (editTextRefresh.getText().toString().trim().length() > 0
                        && editTextZoomLevel.getText().toString().trim().length() > 0) {

                    // Both values are stored before clamping. The zoom is then forced into 14..22
                    // and saved to preferences, so 10 becomes 14 and 25 becomes 22; the parses
                    // expect whole numbers.
                    Constance.refresh_value = editTextRefresh.getText().toString().trim();
                    zoom_value = editTextZoomLevel.getText().toString().trim();

                    if (editTextRefresh.getText().toString().trim().equals("")) {
                        Constance.refresh_value = "30";
                    }

                    if (editTextZoomLevel.getText().toString().trim().equals("")
                            || Integer.parseInt(editTextZoomLevel.getText().toString().trim()) < 14) {
                        zoom_value = "14";
                    }

                    if (Long.parseLong(zoom_value) > 22) {
                        zoom_value = "22";
                        mPrefs.setZoomValue(zoom_value);
                    } else {
                        mPrefs.setZoomValue(zoom_value);
                    }
                    editTextRefresh.setText(Constance.refresh_value);
                    editTextZoomLevel.setText(zoom_value);
                    int zoom_value_int = Integer.parseInt(zoom_value);
                    // Before onMapReady there is no map to zoom; the value is saved all the same.
                    if (googleMap != null) {
                        // zoomTo changes only the zoom and keeps the current center.
                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom_value_int));
                    }
                    // The poll interval is clamped after the zoom work, to 30..3600 seconds: 10
                    // becomes 30 and 5000 becomes 3600, each with a toast. The new interval takes
                    // effect when the runnable next reschedules itself.
                    if (Long.parseLong(Constance.refresh_value) < 30) {
                        Toast.makeText(getApplicationContext(), getString(R.string.refresh_value_message),
                                Toast.LENGTH_SHORT).show();
                        Constance.refresh_value = "30";
                    } else if (Long.parseLong(Constance.refresh_value) > 3600) {
                        Toast.makeText(getApplicationContext(), getString(R.string.below_refresh_value_message),
                                Toast.LENGTH_SHORT).show();
                        Constance.refresh_value = "3600";
                    } else {
                        alertSetting.dismiss();
                    }

                    alertSetting.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.please_fill_value), Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertSetting.dismiss();

            }
        });
        // Kept in alertSetting so that both button handlers can dismiss it.
        alertSetting = alertDialog.create();
        alertSetting.show();
    }

    /**
     * All-groups mode sends the "isAll" flag and the user type, plus guestId only for guest users.
     * Single-group mode sends only groupId. The reply comes back with request code 209. isShow
     * shows the loading dialog meanwhile.
     */
    private void callGetGroupDetailsAPI(boolean isShow) {
        try {
            JSONObject parameters = new JSONObject();

            if (isALL){
                parameters.put("isAll","isAll");
                parameters.put("usertype", Constance.userType);
                if (Constance.userType.equalsIgnoreCase("guest")){
                    parameters.put("guestId", Constance.guestId);
                }
            }else {
                parameters.put("groupId",groupId);
            }
            HashMap<String, String> map = new HashMap<>();
            // The JSON body is encrypted with UTILS.AES256Encryption and then URL-encoded into the
            // single data field; all three requests in this class use this envelope.
            map.put("data", URLEncoder.encode(UTILS.AES256Encryption(parameters.toString().trim()), "UTF-8"));
            volleyRequestCommon.makeStringRequest(map, 209, "https://backend.example/api/auth/v2/tracker-latestpin-new", isShow);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The immediate post runs the loop once at once and then after every refresh interval; on
        // the first resume the list is still empty, so only the rescheduling happens.
        mHandlerNew = new Handler(Looper.getMainLooper());
        mHandlerNew.post(mRunnableNew);
    }

    /** Stops the polling loop; onResume starts it again. */
    @Override
    protected void onPause() {
        super.onPause();
        // onPause always follows onResume, so the handler created there exists here.
        mHandlerNew.removeCallbacks(mRunnableNew);
    }

    /**
     * Draws one pin for each entry with a non-empty coordinates string and animates to each pin in
     * turn, so the camera ends on the last one drawn. An empty list shows the no-data toast and
     * leaves the earlier markers in place.
     */
    private void updateMyLocation() {

        if (googleMap == null) {
            // The map is not ready yet; onMapReady draws the list.
            return;
        }
        if (mGroupPlaceMarkList.size() > 0) {

            // Each fetch replaces the markers of the one before.
            googleMap.clear();
            toastGroupMarker.clear();
            // Slots for entries with empty coordinates stay null.
            Marker[] markers = new Marker[mGroupPlaceMarkList.size()];
            for (int i=0; i<mGroupPlaceMarkList.size(); i++) {
                String mCoordinates = mGroupPlaceMarkList.get(i).getCoordinates();
                String oriPlaceName = "";
                if (!mCoordinates.equalsIgnoreCase("")){
                    // Coordinates come as longitude, then latitude: "8.5,47.3" gives latitude 47.3
                    // and longitude 8.5.
                    final String[] splitStr = mGroupPlaceMarkList.get(i).getCoordinates().split(",");
                    double mLat = Double.parseDouble(splitStr[1]);
                    double mLong = Double.parseDouble(splitStr[0]);
                    final LatLng coordinate = new LatLng(mLat, mLong);
                    // The icon is a vertical layout that puts the driver label above a red pin;
                    // IconGenerator renders it to a bitmap with its own background removed.
                    LinearLayout layoutForIMarker = new LinearLayout(GroupMapActivity.this);
                    layoutForIMarker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    layoutForIMarker.setOrientation(LinearLayout.VERTICAL);
                    TextView textViewInWhiteBG = new TextView(GroupMapActivity.this);
                    textViewInWhiteBG.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    textViewInWhiteBG.setPadding(10,0,10,0);
                    textViewInWhiteBG.setTextColor(getResources().getColor(R.color.active_text));
                    textViewInWhiteBG.setBackground(getResources().getDrawable(R.drawable.shape_group_label));
                    textViewInWhiteBG.setText(mGroupPlaceMarkList.get(i).getDriver());
                    ImageView markerImage = new ImageView(GroupMapActivity.this);
                    // Set image params
                    markerImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
                    markerImage.setImageResource(R.drawable.pin_red);
                    // Add child views to layout defined
                    layoutForIMarker.addView(textViewInWhiteBG);
                    layoutForIMarker.addView(markerImage);
                    // Add the root layout to IconGenerator
                    IconGenerator iconFactory = new IconGenerator(GroupMapActivity.this);
                    iconFactory.setBackground(null);
                    iconFactory.setContentView(layoutForIMarker);
                    Bitmap icon = iconFactory.makeIcon();
                    String oriPlaceWithUpdatedTime = mGroupPlaceMarkList.get(i).getName();
                    // The name carries the update time after its first space, and that tail, space
                    // included, is reformatted. A name with no space leaves the time empty.
                    if (oriPlaceWithUpdatedTime.contains(" ")){
                        oriPlaceName = oriPlaceWithUpdatedTime.substring(oriPlaceWithUpdatedTime.indexOf(" "), oriPlaceWithUpdatedTime.length());
                        if (oriPlaceName.length()>0)
                            oriPlaceName = newdateFormat(oriPlaceName);
                    }
                    // Html.fromHtml turns the description's markup into plain text. This snippet
                    // is what the custom info window shows when the marker is clicked.
                    String titleBold = "Name: "+mGroupPlaceMarkList.get(i).getDriver()+ " \nDate & Time: "+oriPlaceName
                            + " \nMessage: " +Html.fromHtml(mGroupPlaceMarkList.get(i).getDescription())+ " \nCo-ordinates: " +mGroupPlaceMarkList.get(i).getCoordinates();
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                    markerOptions.position(coordinate);
                    markerOptions.snippet(titleBold);
                    markers[i] = googleMap.addMarker(markerOptions);
                    toastGroupMarker.add(titleBold);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(coordinate));
                }
            }

        } else {
            UTILS.ShowToastNoDataAvailable(this);
        }
    }

    /**
     * Parses a time written as M/d/yyyy, then hh:mm:ss and AM or PM, and returns it as dd.MM.yyyy
     * HH:mm:ss in 24-hour form, so 10:15:30 PM becomes 22:15:30.
     */
    public String newdateFormat(String fulldate)
    {
        String mytime= "";
        Log.e("newdateFormat","mytime --"+fulldate);
        Date date = null;
        // Removing every space also drops the leading one that updateMyLocation leaves on the
        // substring, which is why the pattern has no separator between the year and the hour.
        String fulldateNew = fulldate.replace(" ","");
        String format = "M/d/yyyyhh:mm:ssaa";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        try {
            date = sdf.parse(fulldateNew);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        // A date that does not parse leaves the time empty.
        if (date != null) {
            mytime = sdf2.format(date);
        }
        return  mytime;
    }

    /**
     * Sends the confirmed logout as request 210 with the loading dialog; CreateDialog builds the
     * parameters.
     */
    public void callLogOutAPI(JSONObject parameters) {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("data", URLEncoder.encode(UTILS.AES256Encryption(parameters.toString().trim()), "UTF-8"));
            volleyRequestCommon.makeStringRequest(map, 210, "https://backend.example/api/auth/v2/logout", true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a new token for the stored user name after a 401 on the position fetch; request 212
     * runs without a loading dialog.
     */
    private void callRefreshTokenAPI() {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("username", Constance.user_name);
            HashMap<String, String> map = new HashMap<>();
            map.put("data", URLEncoder.encode(UTILS.AES256Encryption(parameters.toString().trim()), "UTF-8"));
            volleyRequestCommon.makeStringRequest(map, 212, "https://backend.example/api/auth/v2/get-refresh-token", false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onTaskComplete(String response, int requestCode) {

        // Each reply wraps its payload in a data field, which is URL-decoded, decrypted with
        // UTILS.AES256Decryption and parsed; status and message sit inside it. A null response is
        // ignored.
        if (requestCode== 209){
            if (response != null) {

                try {
                    JSONObject jsonObjectMain= null;
                    jsonObjectMain = new JSONObject(response);
                    String encodedString = jsonObjectMain.getString("data");
                    encodedString = URLDecoder.decode(encodedString,"UTF-8");
                    encodedString = UTILS.AES256Decryption(encodedString);
                    final JSONObject jsonObject = new JSONObject(encodedString);
                    // Status 200 redraws the map, 401 starts a token refresh that then fetches
                    // again, and any other status shows the server message.
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    if (status == 200) {
                        JSONArray jsonArray = jsonObject.getJSONArray("tr_details");
                        Gson gson = new GsonBuilder().create();
                        Type placeMarkListType = new TypeToken<ArrayList<GroupPlaceMark>>() {}.getType();
                        // The list is replaced as a whole and drawn in place of the old markers.
                        mGroupPlaceMarkList = gson.fromJson(jsonArray.toString(), placeMarkListType);
                        updateMyLocation();

                    }else if (status == 401){
                        callRefreshTokenAPI();
                    } else {
                        Toast.makeText(GroupMapActivity.this, message,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

            }
        } else if (requestCode== 210){
            if (response != null) {

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    String encodedString = jsonObject.getString("data");
                    encodedString = URLDecoder.decode(encodedString,"UTF-8");
                    encodedString = UTILS.AES256Decryption(encodedString);
                    jsonObject = new JSONObject(encodedString);
                    int statusNumber = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    // Only 200 ends the local session; other statuses keep the user logged in and
                    // just show the message.
                    if (statusNumber==200){

                        Toast.makeText(GroupMapActivity.this, message, Toast.LENGTH_SHORT).show();
                        setLogoutParams();

                    }else {
                        Toast.makeText(GroupMapActivity.this, message, Toast.LENGTH_SHORT).show();
                    }


                }
                catch (JSONException e) {
                    e.printStackTrace();

                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

            }
        }else if (requestCode== 212){
            if (response != null) {
                try {

                    JSONObject jsonObjectMain = new JSONObject(response);
                    String encodedString = jsonObjectMain.getString("data");
                    encodedString = URLDecoder.decode(encodedString,"UTF-8");
                    encodedString = UTILS.AES256Decryption(encodedString);
                    final JSONObject jsonObject = new JSONObject(encodedString);
                    int statusNumber = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");

                    // On 200 the new token arrives in the inner data field. It is stored in
                    // Constance and persisted, and the fetch is repeated with the loading dialog.
                    if (statusNumber==200){
                        Constance.token =jsonObject.getString("data");
                        mPrefs.getPrefs();
                        mPrefs.editPrefs();
                        mPrefs.storeInPrefs();
                        callGetGroupDetailsAPI(true);
                    }else {

                        Toast.makeText(GroupMapActivity.this, message, Toast.LENGTH_SHORT).show();
                        setLogoutParams();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setLogoutParams();
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                    setLogoutParams();
                }

            }
        }
    }

    /**
     * Ends the session locally: clears both flags and all preferences, then opens LoginActivity
     * with CLEAR_TOP and closes this screen.
     */
    private void setLogoutParams() {
        Constance.isGrpEdit = false;
        Constance.logged_in = false;
        mPrefs.getPrefs();
        mPrefs.editPrefs();
        mPrefs.clearPrefs();
        mPrefs.commitPrefs();
        Intent intentLogin = new Intent(GroupMapActivity.this, LoginActivity.class);
        intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentLogin);
        finish();
    }
}
