/*
 * Shows a map of tracker pins for one group, or for all trackers, and redraws them on a timer.
 * onCreate loads preferences and launches LocationPermissionActivity with request code 103. Only a
 * RESULT_OK return runs callInit, which sets up the tiles, centres on the GPS fix and sends the
 * group-details request (code 209). onTaskComplete decrypts each reply. A 209 success fills
 * mGroupPlaceMarkList and draws the pins; a 401 requests a fresh token (212), which re-sends 209;
 * a logout reply (210) clears the preferences. While the screen is visible, mRunnableNew redraws
 * every Constance.refresh_value seconds, and a settings dialog changes that interval and the zoom.
 */
package com.prinenix.onlinetracking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Lansato.TaskListener;
import com.Lansato.VolleyRequestCommon;
import com.constance.Constance;
import com.constance.UTILS;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.model.GPSService;
import com.model.GroupPlaceMark;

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
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.MapBoxTileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * The activity is its own click listener for the settings icon and the two tile buttons, and the
 * TaskListener that receives every network reply, told apart by request code 209, 210 or 212.
 */
public class GroupActivity extends AppCompatActivity implements View.OnClickListener, TaskListener {

    MapView map;
    IMapController mapController;
    GPSService gps;
    private double latitude;
    private double longitude;
    Drawable marker;
    /**
     * Rebuilt on each pass of updateMyLocation with one LatLng per tracker, in list order; it is
     * cleared first so it never keeps points from an earlier pass.
     */
    private ArrayList<LatLng> mArrayListmLatLng = new ArrayList<LatLng>();
    private LatLngBounds.Builder bc;
    /**
     * Holds the coordinate text of the tracker being drawn, which updateMyLocation splits as
     * "longitude,latitude".
     */
    private String objLatLong;
    TextView textViewGroupName;
    /**
     * Settings layout inflated by onClick just before CreateAlertDialog puts it into the dialog,
     * so it must be set before that call.
     */
    private View view;
    MarkerInfoWindow infoWindow;
    Toast aToast;
    private AlertDialog.Builder builder;
    /**
     * Shared by the logout dialog and the settings dialog; it holds whichever was created last,
     * and the settings buttons dismiss through it.
     */
    private AlertDialog alert;

    OnlineTileSourceBase MAPBOXSATELLITELABELLED;

    private ImageView imageViewSettings;
    private EditText editTextRefresh;
    private EditText editTextZoomLevel;

    /**
     * Created in onResume on the main looper, so the redraw runnable touches the map on the UI
     * thread.
     */
    private Handler mHandlerNew;
    String grpName = "";
    TextView satelliteView, standardView;
    /**
     * Chooses which tile button initialization highlights; onClick flips it when the user switches
     * tiles.
     */
    boolean isSatelliteView = false;
    private PreferenceManager mPrefs;
    /**
     * Replaced, not appended to, on every successful 209 reply; the timer draws only while it has
     * entries.
     */
    public ArrayList<GroupPlaceMark> mGroupPlaceMarkList = new ArrayList<>();
    /**
     * Kept as text and parsed with Integer.parseInt where it is used; the settings dialog holds it
     * between 14 and 19.
     */
    public String zoom_value = "14";
    /**
     * Chooses the request body in callGetGroupDetailsAPI: all trackers when true, the single
     * groupId otherwise.
     */
    boolean isALL = false;

    String groupId = "";


    private VolleyRequestCommon volleyRequestCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request helper gets this activity, so every reply arrives in onTaskComplete.
        volleyRequestCommon = new VolleyRequestCommon(this);
        mPrefs = new PreferenceManager(this);
        // getPrefs, loadFromPrefs and editPrefs run before getZoomValue, so the saved zoom
        // replaces the default of "14".
        mPrefs.getPrefs();
        mPrefs.loadFromPrefs();
        mPrefs.editPrefs();

        zoom_value = mPrefs.getZoomValue();

        setContentView(R.layout.map);

        // osmdroid sends this user agent with tile downloads, so it is set before any map view
        // loads tiles.
        Configuration.getInstance().setUserAgentValue(getPackageName());

        // The extras are read only when "isALL" is present; otherwise isALL stays false and
        // groupId stays "".
        if (getIntent().hasExtra("isALL")) {
            isALL = getIntent().getBooleanExtra("isALL", false);
            groupId = getIntent().getStringExtra("groupId");
        }

        // Map setup waits for the permission screen; onActivityResult runs callInit only on
        // RESULT_OK with code 103, so any other result leaves the map unset.
        Intent	i = new Intent(this, LocationPermissionActivity.class);
        startActivityForResult(i, 103);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 103 && resultCode == RESULT_OK) {
            callInit();
        }
    }


    // Set menu options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both the logout and help items are forced visible on every inflate.
        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem logout_menu = menu.findItem(R.id.action_logout);
        logout_menu.setVisible(true);

        MenuItem help_menu= menu.findItem(R.id.action_help);
        help_menu.setVisible(true);

        return true;
    }

    // Set event click on Options item
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Each handled item still falls through to the superclass call below.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_help:
                // Help opens WebViewForPdf.
                Intent i = new Intent(GroupActivity.this, WebViewForPdf.class);
                startActivity(i);
                break;
            case R.id.action_logout:
                // Logout first asks for confirmation; the request is sent only from the dialog's
                // OK button.
                CreateDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void CreateDialog() {
        // OK sends the device id and token to the logout endpoint; Cancel just dismisses.
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getApplicationContext().getResources().getString(R.string.logout_message))
                .setCancelable(false)
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),new  DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        JSONObject jsonObject = new JSONObject();
                        // If a put fails, the trace is printed and the object is still sent with
                        // whatever keys were added.
                        try {
                            jsonObject.put("device_id", Constance.deviceID);
                            jsonObject.put("token", Constance.token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Without a network, only the alert is shown and nothing is sent.
                        if (UTILS.isNetworkAvailable(GroupActivity.this)) {
                            callLogOutAPI(jsonObject);
                        }else{
                            UTILS.showNetworkAlertDialog(GroupActivity.this);
                        }
                    }
                })

                .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    private void callInit(){
        mPrefs = new PreferenceManager(this);
        // The group name from the intent becomes the action bar title.
        grpName = getIntent().getStringExtra("groupName");
        getSupportActionBar().setTitle(grpName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The "OSMNAVIGATOR" preferences hold the name of the last chosen tile provider under
        // "TILE_PROVIDER".
        SharedPreferences prefs = this.getSharedPreferences("OSMNAVIGATOR", Context.MODE_PRIVATE);

        // A MapBox source with zoom 1 to 19, 256-pixel tiles and ".png" is registered with
        // TileSourceFactory, so getTileSource can later find it by name.
        MAPBOXSATELLITELABELLED = new MapBoxTileSource("MapBoxSatelliteLabelled", 1, 19, 256, ".png");
        ((MapBoxTileSource)MAPBOXSATELLITELABELLED).retrieveAccessToken(this);
        ((MapBoxTileSource)MAPBOXSATELLITELABELLED).retrieveMapBoxMapId(this);
        TileSourceFactory.addTileSource(MAPBOXSATELLITELABELLED);


        map = findViewById(R.id.map);
        System.gc();
        //Retrieve the saved tile source
        String tileSourceName = prefs.getString("TILE_PROVIDER", TileSourceFactory.MAPNIK.name());
        // getTileSource throws IllegalArgumentException for an unknown name, which drops to the
        // Mapnik fallback below.
        try {
            ITileSource tileSource = TileSourceFactory.getTileSource(tileSourceName);
            map.setTileSource(tileSource);
            // The public-transport source is drawn with inverted colours.
            if (map.getTileProvider().getTileSource() == TileSourceFactory.PUBLIC_TRANSPORT){
                map.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
            }
        } catch (IllegalArgumentException iae) {
            // bad tile source name so revert to Mapnik
            map.setTileSource(TileSourceFactory.MAPNIK);
        }
        map.setUseDataConnection(true);
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);
        // A maximum of 19 matches the upper bound the settings dialog allows.
        map.setMaxZoomLevel(19d);
        mapController = map.getController();
        // init runs after mapController is set, because it sets the zoom. It runs before the
        // centre is read, because it writes the new fix into Constance.Current_lat and
        // Current_lon.
        init();

        // When GPS was unavailable, init left Constance untouched, so the map centres on whatever
        // position it held before.
        GeoPoint center = new GeoPoint( Constance.Current_lat, Constance.Current_lon);
        mapController.animateTo(center);

        ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(map);
        map.getOverlays().add(myScaleBarOverlay);
        // Zooming triggers garbage collection; onScroll returns false, so scroll events are not
        // consumed.
        map.setMapListener(new MapListener() {
            @Override
            public boolean onZoom(final ZoomEvent e) {
                System.gc();
                return true;
            }
            @Override
            public boolean onScroll(final ScrollEvent e) {
                return false;
            }
        });


        // Runs last; it wires the buttons and sends the first group-details request.
        initialization();

    }
    private void init(){
        gps = new GPSService(this);
        ///check if GPS is on
        if (gps.canGetLocation()) {
            // Stored in the fields and in Constance, so callInit centres the map on this fix.
            latitude = gps.getLatitude();
            Log.e("latitude ","iv_map_route_draw" + latitude);


            longitude = gps.getLongitude();
            Log.e("longitude ","iv_map_route_draw"+ longitude);

            Constance.Current_lat =   latitude;
            Constance.Current_lon =   longitude;

        } else {
            // Without a fix, a settings prompt is shown and the coordinates keep their previous
            // values.
            gps.showSettingsAlert(getApplicationContext());
        }
        // zoom_value must be numeric text here; otherwise parseInt throws NumberFormatException.
        map.getController().setZoom(Integer.parseInt(zoom_value));

    }

    private void initialization() {
        bc = new LatLngBounds.Builder();

        imageViewSettings = findViewById(R.id.imageViewSettings);
        imageViewSettings.setOnClickListener(this);

        satelliteView = findViewById(R.id.satelliteView);
        standardView = findViewById(R.id.standardView);

        satelliteView.setOnClickListener(this);
        standardView.setOnClickListener(this);

        // On a fresh start isSatelliteView is false, so the standard button is highlighted,
        // matching the tile source loaded in callInit.
        if (isSatelliteView) {
            satelliteView.setSelected(true);
            satelliteView.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            standardView.setSelected(true);
            standardView.setTextColor(getResources().getColor(android.R.color.white));
        }

        // Screen wake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This is the first request with code 209; its reply draws the pins at once, without
        // waiting for the timer.
        if (UTILS.isNetworkAvailable(GroupActivity.this)) {
            callGetGroupDetailsAPI();
        } else {
            UTILS.showNetworkAlertDialog(GroupActivity.this);
        }
    }




    @Override
    protected void onResume() {
        super.onResume();
        // A new handler on each resume; post runs the runnable once right away, and the runnable
        // then reschedules itself.
        mHandlerNew = new Handler(Looper.getMainLooper());
        mHandlerNew.post(mRunnableNew);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The refresh stops while the screen is hidden; onResume starts it again.
        mHandlerNew.removeCallbacks(mRunnableNew);
    }

    /**
     * Redraws the pins when any are loaded, then queues itself again after Constance.refresh_value
     * seconds; for example, "30" gives 30000 ms. removeCallbacks before postDelayed keeps a single
     * pending copy. If drawing or parsing throws, the catch ends the run without rescheduling, and
     * the loop stays stopped until the next onResume.
     */
    private Runnable mRunnableNew = new Runnable()
    {
        @Override
        public void run() {
            try {

                if (mGroupPlaceMarkList.size() > 0) {
                    updateMyLocation();
                }

                int delay_time_in_milli_seconds = Integer.parseInt(Constance.refresh_value) * 1000;
                mHandlerNew.removeCallbacks(mRunnableNew);
                mHandlerNew.postDelayed(mRunnableNew, delay_time_in_milli_seconds);

            } catch (Exception e) {
            }
        }
    };

    /*Update location*/
    private void updateMyLocation() {
        // The else branch, a no-data toast, is reached from the 209 reply path when the list is
        // empty; the timer checks the size before calling.
        if (mGroupPlaceMarkList.size() > 0) {
            // The pins and labels of the last pass go first, so each tracker keeps one pin.
            InfoWindow.closeAllInfoWindowsOn(map);
            // It iterates over a copy, because removing from the overlay list while looping over
            // it would throw ConcurrentModificationException. Only Markers are removed, so the
            // scale bar stays.
            for (Overlay overlay : new ArrayList<>(map.getOverlays())) {
                if (overlay instanceof Marker) map.getOverlays().remove(overlay);
            }
            mArrayListmLatLng.clear();
            for (int i = 0; i < (mGroupPlaceMarkList.size()); i++) {

                // Coordinates come as "longitude,latitude"; "12.5,41.9" gives lat 41.9 and lng
                // 12.5. Text with no comma throws ArrayIndexOutOfBoundsException, which ends the
                // timer run.
                objLatLong = mGroupPlaceMarkList.get(i).getCoordinates();
                String[] latlongArray = objLatLong.split(",");
                double lat_user = Double.parseDouble(latlongArray[1]);
                double lng_user = Double.parseDouble(latlongArray[0]);

                LatLng startLatLng = new LatLng(lat_user, lng_user);
                mArrayListmLatLng.add(startLatLng);

                marker = getResources().getDrawable(R.drawable.pin_red);
                int markerWidth = marker.getIntrinsicWidth();
                int markerHeight = marker.getIntrinsicHeight();
                marker.setBounds(0, markerHeight, markerWidth, 0);

                GeoPoint startPoint = new GeoPoint(lat_user, lng_user);


                // The name field carries a date-time after its first space. For "A 3/7/2021
                // 4:05:09 PM", timePart is " 3/7/2021 4:05:09 PM" and becomes "07.03.2021
                // 16:05:09". With no space, timeString stays null, and the message shows "null".
                String date = mGroupPlaceMarkList.get(i).getName();
                String timeString = null;
                if (date.contains(" ")){
                    String timePart = date.substring(date.indexOf(" "), date.length());
                    // timePart starts at the space itself, so its length is at least 1 and this
                    // check always passes.
                    if (timePart.length() > 0) {
                        timeString = newdateFormat(timePart);
                    }
                }
                // Built once per pin and final, so each click listener shows the text of its own
                // tracker; Html.fromHtml turns the description's markup into plain text.
                final String msg = "Name: " + mGroupPlaceMarkList.get(i).getDriver()  + " " + "\n" + "Date & Time: " + timeString + " \n" + "Message: " + Html.fromHtml(mGroupPlaceMarkList.get(i).getDescription()) + " \n" + "Co-ordinates: " + mGroupPlaceMarkList.get(i).getCoordinates();


                Marker startMarker = new Marker(map);
                startMarker.setPosition(startPoint);
                startMarker.setIcon(marker);
                // Each marker gets its own info window from group_label, which carries the
                // driver-name label.
                infoWindow = new MyInfoWindow(R.layout.group_label, map);
                startMarker.setInfoWindow(infoWindow);
                startMarker.setAnchor(0.5f, 1.0f);

                // A tap shows msg as a toast kept up for 5000 ms by ToastExpander; returning true
                // marks the tap as handled.
                startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        if(aToast != null){
                            aToast.cancel();
                        }
                        ToastExpander.showFor(Toast.makeText(GroupActivity.this, msg, Toast.LENGTH_LONG), 5000);
                        return true;
                    }
                });

                // getView returns the view the superclass built for this window, so the driver
                // name appears in the label opened below.
                textViewGroupName = infoWindow.getView().findViewById(R.id.textViewGroupName);
                textViewGroupName.setText(mGroupPlaceMarkList.get(i).getDriver());


                startMarker.showInfoWindow();
                startMarker.setInfoWindowAnchor(1.0f, 1.0f);
                map.getOverlays().add(startMarker);

                // Each pin is animated to in turn, so the map ends centred on the last tracker in
                // the list.
                map.getController().animateTo(startPoint);
                map.invalidate();

            }
        }else{
            UTILS.ShowToastNoDataAvailable(GroupActivity.this);
        }
    }


    /**
     * The info window's onOpen does nothing, so MarkerInfoWindow's usual filling of title and
     * description is skipped, and the driver name set in updateMyLocation stays as the only text.
     */
    class MyInfoWindow extends MarkerInfoWindow {

        View view;
        MapView mapView;

        public MyInfoWindow(int layoutResId, MapView mapView) {
            super(layoutResId, mapView);


            this.view = LayoutInflater.from(getApplicationContext()).inflate(layoutResId, null);

            this.mapView = mapView;

        }

        @Override
        public void onOpen(Object item) {



        }
        @Override
        public void onClose() {
            super.onClose();
        }
    }
/*End Update location*/

    /*Logout API*/
    public void callLogOutAPI( JSONObject jsonObject){
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            String encrypted = UTILS.AES256Encryption(jsonObject.toString().trim());
            params.put("data", URLEncoder.encode(encrypted, "UTF-8"));


            volleyRequestCommon.makeStringRequest(params, 210, "https://trackportal.example/api/auth/v2/logout", true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /*Refresh Token API*/
    private void callRefreshTokenAPI() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", Constance.user_name);
            HashMap<String, String> params = new HashMap<String, String>();

            String encrypted = UTILS.AES256Encryption(jsonObject.toString().trim());
            params.put("data", URLEncoder.encode(encrypted, "UTF-8"));


            volleyRequestCommon.makeStringRequest(params, 212, "https://trackportal.example/api/auth/v2/get-refresh-token", false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every reply is {"data": ...}, URL-decoded and then decrypted into JSON with "status" and
     * "message". A null result is ignored for all three codes, and JSON or encoding errors for 209
     * and 210 are only printed.
     */
    @Override
    public void onTaskComplete(String result, int requestCode) {
        if (requestCode == 209) {

            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String encryptedData = jsonObject.getString("data");
                    encryptedData = URLDecoder.decode(encryptedData, "UTF-8");
                    String decryptedData = UTILS.AES256Decryption(encryptedData);
                    JSONObject jsonResponse = new JSONObject(decryptedData);

                    int status = jsonResponse.getInt("status");
                    String message = jsonResponse.getString("message");
                    if (status == 200) {
                        // The "tr_details" array is mapped by Gson onto GroupPlaceMark objects and
                        // replaces the list; the pins are drawn at once.
                        JSONArray jsonarray = jsonResponse.getJSONArray("tr_details");
                        Type type = new TypeToken<ArrayList<GroupPlaceMark>>() {
                        }.getType();
                        mGroupPlaceMarkList = new GsonBuilder().create().fromJson(jsonarray.toString(), type);
                        updateMyLocation();

                    } else if(status == 401){
                        // A 401 status leads to a token refresh, and a successful 212 reply then
                        // repeats this 209 request.
                        callRefreshTokenAPI();
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 210) {

            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String encryptedData = jsonObject.getString("data");
                    encryptedData = URLDecoder.decode(encryptedData, "UTF-8");
                    String decryptedData = UTILS.AES256Decryption(encryptedData);
                    JSONObject jsonResponse = new JSONObject(decryptedData);
                    int status = jsonResponse.getInt("status");
                    String message = jsonResponse.getString("message");
                    if (status == 200) {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        /*Logout*/
                        setLogoutParams();
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 212) {

            if (result != null) {

                try {

                    JSONObject jsonObject = new JSONObject(result);
                    String encryptedData = jsonObject.getString("data");
                    encryptedData = URLDecoder.decode(encryptedData, "UTF-8");
                    String decryptedData = UTILS.AES256Decryption(encryptedData);
                    JSONObject jsonResponse = new JSONObject(decryptedData);

                    int status = jsonResponse.getInt("status");
                    String message = jsonResponse.getString("message");

                    if (status == 200) {
                        // save token and reload group details
                        Constance.token = jsonResponse.getString("data");

                        mPrefs.getPrefs();
                        mPrefs.editPrefs();
                        mPrefs.storeInPrefs();

                        callGetGroupDetailsAPI();

                    } else {
                        // Any non-200 status, and any parse or decoding failure in the two catches
                        // below, ends the session through setLogoutParams.
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        setLogoutParams();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setLogoutParams();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    setLogoutParams();
                }
            }
        }
    }

    /**
     * Clears the edit and login flags, then wipes and commits the preferences in the order
     * getPrefs, editPrefs, clearPrefs, commitPrefs, before returning to the login screen.
     */
    private void setLogoutParams() {
        Constance.isGrpEdit = false;
        Constance.logged_in = false;
        mPrefs.getPrefs();
        mPrefs.editPrefs();
        mPrefs.clearPrefs();
        mPrefs.commitPrefs();

        Intent i = new Intent(GroupActivity.this, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing LoginActivity in the task; finish also
        // closes this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Builds, but does not show, the settings dialog around the current view; onClick shows it
     * right after.
     */
    private void CreateAlertDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GroupActivity.this);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.e("Click on Done", "OK");

                Constance.refresh_value = editTextRefresh.getText().toString().trim();
                zoom_value = editTextZoomLevel.getText().toString().trim();

                // An empty refresh field falls back to 30 seconds.
                if (editTextRefresh.getText().toString().trim().equals("")) {
                    Constance.refresh_value = "30";
                }
                // An empty zoom, or one below 14, becomes "14", and one above 19 becomes "19":
                // "10" gives "14" and "25" gives "19". Non-numeric text throws
                // NumberFormatException inside the click handler.
                if (editTextZoomLevel.getText().toString().trim().equals("") || Integer.parseInt(editTextZoomLevel.getText().toString().trim()) < 14) {

                    zoom_value = "14";
                }
                if (Long.parseLong(zoom_value) > 19) {
                    zoom_value = "19";
                    // The zoom is saved only after clamping, so the stored value always lies in 14
                    // to 19.
                    mPrefs.setZoomValue(zoom_value);
                } else {
                    mPrefs.setZoomValue(zoom_value);
                }

                editTextRefresh.setText(Constance.refresh_value);
                editTextZoomLevel.setText(zoom_value);

                mapController.zoomTo(Integer.parseInt(zoom_value));
                map.invalidate();

                // The refresh interval is held between 30 and 3600 seconds: "5" shows a toast and
                // becomes "30", and "4000" becomes "3600". The timer reads the new value on its
                // next run.
                if (Long.parseLong(Constance.refresh_value) < 30) {
                    Toast.makeText(getApplicationContext(), getString(R.string.refresh_value_message) , Toast.LENGTH_SHORT).show();
                    Constance.refresh_value = "30";

                } else if (Long.parseLong(Constance.refresh_value) > 3600) {
                    Toast.makeText(getApplicationContext(), getString(R.string.below_refresh_value_message), Toast.LENGTH_SHORT).show();

                    Constance.refresh_value = "3600";
                } else {
                    alert.dismiss();
                }


                alert.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert.dismiss();
            }
        });

        // create alert dialog
        alert = alertDialogBuilder.create();
    }

    /**
     * Parses a date-time with the spaces removed, such as "3/7/20214:05:09PM" against
     * M/d/yyyyhh:mm:ssaa, and returns "07.03.2021 16:05:09". Locale.US makes AM/PM parse the same
     * whatever the device language. Text that does not parse is returned as given, trimmed.
     */
    public String newdateFormat(String str_date){

        Log.e("newdateFormat", "mytime --" + str_date);
        // All spaces are removed, so " 3/7/2021 4:05:09 PM" becomes "3/7/20214:05:09PM". Because
        // yyyy and hh abut as numeric fields, the parser reads exactly four digits for the year.
        String dateText = str_date.replace(" ", "");
        SimpleDateFormat inputFormat = new SimpleDateFormat("M/d/yyyyhh:mm:ssaa", Locale.US);


        Date date = null;
        try {
            date = inputFormat.parse(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        // A failed parse leaves date null, so the input is returned trimmed instead of formatted.
        dateText = date == null ? str_date.trim() : outputFormat.format(date);

        return  dateText;

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.imageViewSettings:

                Log.e("Click on Setting", "OK");
                // The layout is inflated anew on each tap, and the fields are filled with the
                // current refresh and zoom values before the dialog is built around them.
                view = LayoutInflater.from(this).inflate(R.layout.setting2, null);

                editTextRefresh = view.findViewById(R.id.editTextRefresh);
                editTextZoomLevel = view.findViewById(R.id.editTextZoomLevel);

                editTextRefresh.setText(Constance.refresh_value);
                editTextZoomLevel.setText(zoom_value);

                // CreateAlertDialog assigns alert, so it must run before show.
                CreateAlertDialog();
                alert.show();
                break;

            case R.id.satelliteView:
                System.gc();

                // The tile URL is built as base + zoom/y/x + ".png"; for zoom 5, x 10 and y 12 it
                // ends in "5/12/10.png". imageFormat stays empty because getTileURLString adds the
                // extension itself.
                String tileSourceName = "ArcGisOnline";
                String[] base = {"http://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
                int minZoom = 0;
                int maxZoom = 19;
                int tileSize = 256;
                String imageFormat = "";
                map.setTileSource(new OnlineTileSourceBase(tileSourceName, minZoom, maxZoom,tileSize, imageFormat, base)
                {
                    @Override
                    public String getTileURLString(long pMapTileIndex) {
                        return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + ".png";
                    }
                });
                map.invalidate();

                standardView.setSelected(false);
                standardView.setTextColor(getResources().getColor(R.color.colorPrimary));
                satelliteView.setSelected(true);
                satelliteView.setTextColor(getResources().getColor(android.R.color.white));
                isSatelliteView = true;
                break;
            case R.id.standardView:
                System.gc();
                // The standard view goes back to Mapnik tiles, and the button highlights swap to
                // match.
                map.setTileSource(TileSourceFactory.MAPNIK);
                map.invalidate();
                satelliteView.setSelected(false);
                satelliteView.setTextColor(getResources().getColor(R.color.colorPrimary));
                standardView.setSelected(true);
                standardView.setTextColor(getResources().getColor(android.R.color.white));
                isSatelliteView = false;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * With isALL true, the body has "isAll" and "usertype", plus "guestId" when the type is
     * "guest" in any case. Otherwise it carries only "groupId". It is encrypted, URL-encoded and
     * sent with code 209.
     */
    private void callGetGroupDetailsAPI(){
        try {
            JSONObject objGroup = new JSONObject();
            if (isALL){
                objGroup.put("isAll","isAll");
                objGroup.put("usertype", Constance.userType);
                if (Constance.userType.equalsIgnoreCase("guest")){
                    objGroup.put("guestId", Constance.guestId);
                }
            }
            else {
                objGroup.put("groupId", groupId);
            }

            HashMap<String, String> params = new HashMap<String, String>();

            String encrypted = UTILS.AES256Encryption(objGroup.toString().trim());
            params.put("data", URLEncoder.encode(encrypted, "UTF-8"));


            volleyRequestCommon.makeStringRequest(params, 209, "https://trackportal.example/api/auth/v2/tracker-latestpin-new", true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
