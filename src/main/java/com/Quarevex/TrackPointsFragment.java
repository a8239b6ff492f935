/*
 * Shows one tracker's recorded points for a single day on an osmdroid map, with the phone's own
 * position drawn on top. Setup runs each time the page becomes visible: it prepares the map and
 * overlays, starts location updates and then loads today's points. Picking another date loads that
 * day instead. Both loads fill a list on a background thread, hand it to mTrackPointsArrayList on
 * the UI thread and call updateMyLocation, which reads the first and last points into fields.
 * updateMyLocation then starts two address lookups in a chain, and the second draws the start and
 * end pins and the route line from those shared fields, so the order of these calls matters.
 */
package com.Quarevex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.constance.Constance;
import com.constance.UTILS;
import com.constance.WebAPIRequest;
import com.constance.XMLParser;
import com.google.android.gms.maps.model.LatLng;
import com.model.GPSService;
import com.model.TrackPointsModel;
import com.prinenix.onlinetracking.MyItemizedOverlay;
import com.prinenix.onlinetracking.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.NetworkLocationIgnorer;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

/**
 * Acts as its own click handler for the date and map-type buttons, as the tap receiver for the
 * map, and as the listener for GPS and network fixes.
 */
public class TrackPointsFragment extends Fragment implements View.OnClickListener, MapEventsReceiver, LocationListener {
    IMapController mapController;
    private MapView mapView;
    private double latitude;
    private double longitude;
    private Button btn_track_point_set_date;
    View convertView;
    /**
     * Route points for the polyline; updateMyLocation rebuilds this list from the second response
     * entry onward.
     */
    private ArrayList<LatLng> mArrayListmLatLng = new ArrayList<LatLng>();
    GPSService gps;
    private double lat_first;
    private double lng_first;
    private double lat_last;
    private double lng_last;
    /**
     * Index into Constance.mDriverList for the selected tracker; init and initialization both copy
     * it from Constance.selectedTrackerPosition.
     */
    private int position;
    private String url;
    private String current_date;
    /**
     * Day in M/D/YYYY form taken from the date button's text; each request sends it as both
     * start_date and end_date, so a request covers exactly one day.
     */
    String start_date = "";
    /**
     * Shared by ShowTrackPoints, which creates it, and by the address tasks and lifecycle methods,
     * which close it; GettingLatLongLast sets it back to null when the chain ends.
     */
    ProgressDialog progressDialog;
    private String objLatLong, objLatiLongiFirst, objLatiLongiLast;
    private LatLng mLatLng, mLatLongFirst, mLatLongLast;
    private int mYearStart, mMonthStart, mDayStart;
    TextView satelliteView, standardView;
    private String[] x_last;

    private String lati_f = "", lati_l, longi_f = "", longi_l;
    private String display_name, display_name_last;
    MyItemizedOverlay myItemizedOverlay = null;
    private String Start_Snippet, End_Snippet;
    /**
     * Never assigned in the shown code, so it stays false and each accepted fix re-centres and
     * rotates the map.
     */
    boolean mTrackingMode;
    /**
     * Last GPS bearing in degrees; the map is turned by its negative so the direction of travel
     * points up.
     */
    float mAzimuthAngleSpeed = 0.0f;
    private String id_last;

    private double lat_all, lng_all;

    private String First_name_last;
    private String FirstDescription_last;
    private String Driver_Name_last;
    private String Tracking_UserName_last;
    boolean isSatelliteView = false;
    DatePickerDialog dateDialog;
    /**
     * True while the date picker is showing, so onConfigurationChanged knows to rebuild it.
     */
    boolean isDateDialogOpen = false;
    /**
     * Replaced, not cleared, by each fetch task's onPostExecute; a list filled off the UI thread
     * is never the one the UI thread is reading.
     */
    public ArrayList<TrackPointsModel> mTrackPointsArrayList = new ArrayList<TrackPointsModel>();
    /**
     * osmdroid helper that tells onLocationChanged to drop network fixes that arrive shortly after
     * a GPS fix.
     */
    private final NetworkLocationIgnorer mIgnorer = new NetworkLocationIgnorer();
    protected LocationManager mLocationManager;
    protected GeoPoint startPoint, destinationPoint;
    protected ArrayList<GeoPoint> viaPoints;
    protected FolderOverlay mItineraryMarkers;
    protected Marker markerStart, markerDestination;
    protected static int START_INDEX = -2, DEST_INDEX = -1;
    protected DirectedLocationOverlay myLocationOverlay;
    /**
     * Sent to Nominatim by getAddress when it builds its geocoder.
     */
    final static String userAgent = "OsmNavigator/1.0";

    /**
     * Only inflates the layout; map setup waits for setUserVisibleHint, because the page may be
     * created before it is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("CreateView", "CreateView");
        convertView = inflater.inflate(R.layout.track_points, container, false);
        // Lifts StrictMode checks for the calling thread so network and disk work done on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        return convertView;
    }

    /**
     * Runs the full map setup each time the page turns visible and stops location updates when it
     * turns hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The hint can arrive before onCreateView; without an inflated view there is no map to
            // set up, so nothing happens until a later call.
            if (convertView != null) {
                Log.i("SetUSerVISIBILTYHINT", "SETUSERVISIBILITYHINT");
                System.gc();
                mapView = convertView.findViewById(R.id.map);
                // osmdroid sends this user agent with tile requests, so it is set before any tiles
                // load.
                Configuration.getInstance().setUserAgentValue(getContext().getPackageName());
                mapView.setUseDataConnection(true);
                mapView.setBuiltInZoomControls(false);
                mapView.setMultiTouchControls(true);
                mapController = mapView.getController();
                mapView.setMapListener(new MapListener() {
                    @Override
                    public boolean onScroll(ScrollEvent event) {
                        return false;
                    }

                    @Override
                    public boolean onZoom(ZoomEvent event) {
                        System.gc();
                        return true;
                    }
                });
                // Setup repeats on each visit; clearing first keeps overlays from stacking up on
                // the map.
                mapView.getOverlays().clear();

                //Add event overlay to receive click events from map
                MapEventsOverlay eventsOverlay = new MapEventsOverlay(getActivity(), this);
                mapView.getOverlays().add(eventsOverlay);

                mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                // init needs mapController, which was just assigned; it refreshes
                // Constance.Current_lat and Current_lon, which the next line reads to centre the
                // map.
                init();
                GeoPoint centerPoint = new GeoPoint(Constance.Current_lat, Constance.Current_lon);
                mapController.setCenter(centerPoint);

                //add the location provider:
                myLocationOverlay = new DirectedLocationOverlay(getActivity());
                mapView.getOverlays().add(myLocationOverlay);
                // The last GPS fix is tried first and the network fix is only a fallback; if
                // neither exists, the location overlay stays hidden until onLocationChanged
                // enables it on the first live fix.
                Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc == null) {
                    loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (loc != null) {
                    onLocationChanged(loc);
                } else {
                    //disable myLocation overlay
                    myLocationOverlay.setEnabled(false);
                }
                // Runs after myLocationOverlay exists, because onLocationChanged writes to that
                // overlay.
                requestLocationUpdates();
                startPoint = null;
                destinationPoint = null;
                viaPoints = new ArrayList<GeoPoint>();

                mItineraryMarkers = new FolderOverlay(getActivity());
                mItineraryMarkers.setName(getString(R.string.itinerary_markers_title));
                mapView.getOverlays().add(mItineraryMarkers);
                initialization();
            }
        } else if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    /** Live fixes from GPS and the network while the Track page is shown; none without the permission. */
    private void requestLocationUpdates() {
        // Without fine-location permission the method returns quietly; the page still works but
        // shows no live position.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // A minimum time and distance of 0 ask for every fix; providers missing on the device are
        // skipped, because asking for one would throw.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if (mLocationManager.getAllProviders().contains(provider))
                mLocationManager.requestLocationUpdates(provider, 0, 0, this);
    }

    /**
     * Registers again after onPause removed the updates, but only while this page is the visible
     * one and setup has already made the manager.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && mLocationManager != null)
            requestLocationUpdates();
    }

    /**
     * Stops fixes while paused and closes the progress dialog so it does not outlive the activity
     * window.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes a dialog that a running fetch left open when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Throttles fixes, moves the location arrow, and keeps the map centred and turned toward the
     * direction of travel.
     */
    @Override
    public void onLocationChanged(Location location) {
        //filter out network locations
        long currentTime = System.currentTimeMillis();
        if (mIgnorer.shouldIgnore(location.getProvider(), currentTime))
            return;

        //skip updates closer than 100 ms apart
        if (currentTime - mLastTime < 100)
            return;
        // Fixes closer together than 100 ms are dropped; with mLastTime at 1000, a fix at 1050 is
        // skipped and one at 1100 is kept.
        mLastTime = currentTime;
        GeoPoint newLocation = new GeoPoint(location);
        // The overlay is disabled when no cached fix existed, so the first live fix both shows it
        // and pans the map there.
        if (!myLocationOverlay.isEnabled()) {
            //we get the location for the first time:
            myLocationOverlay.setEnabled(true);
            mapView.getController().animateTo(newLocation);
        }

        GeoPoint prevLocation = myLocationOverlay.getLocation();
        myLocationOverlay.setLocation(newLocation);
        myLocationOverlay.setAccuracy((int) location.getAccuracy());

        // Each accepted fix sets zoom 15 and re-centres, which replaces the zoom set by init or by
        // a drawn route.
        mapController.setZoom(15);
        if (myLocationOverlay.isEnabled() && myLocationOverlay.getLocation() != null) {
            mapView.getController().setCenter(myLocationOverlay.getLocation());
        }

        // Bearing is only trusted from GPS and needs a previous location, so the first fix never
        // turns the arrow.
        if (prevLocation != null && location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            // getSpeed is in metres per second; times 3.6 gives km/h, so 10 m/s becomes 36 km/h.
            // Below 0.1 km/h the old bearing is kept, so a stopped device does not spin.
            mSpeed = location.getSpeed() * 3.6;
            if (mSpeed >= 0.1) {
                mAzimuthAngleSpeed = location.getBearing();
                myLocationOverlay.setBearing(mAzimuthAngleSpeed);
            }
        }

        // mTrackingMode is false here, so this branch runs on every accepted fix.
        if (!mTrackingMode) {
            //follow the current location
            if (myLocationOverlay.isEnabled() && myLocationOverlay.getLocation() != null) {
                mapView.getController().animateTo(myLocationOverlay.getLocation());
                mapView.setMapOrientation(-mAzimuthAngleSpeed);
            }
            mapView.invalidate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens the date picker or switches between the imagery and standard tile sources, moving the
     * selected look between the two labels.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_track_point_set_date:
                showDialog();
                break;

            case R.id.satelliteView:
                System.gc();
                String[] hosts = new String[]
                        {
                                "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"
                        };
                // Online imagery source with zoom levels 0 to 19, 256-pixel tiles and no file
                // ending set here, because getTileURLString adds ".png" itself.
                mapView.setTileSource(new OnlineTileSourceBase("ArcGisOnline",
                        0, 19, 256, "", hosts)
                {
                    @Override
                    public String getTileURLString(long pMapTileIndex)
                    {
                        // The path is zoom/Y/X with the row before the column; zoom 5, X 10, Y 12
                        // gives base + "5/12/10.png".
                        return getBaseUrl()
                                +  MapTileIndex.getZoom(pMapTileIndex)
                                + "/" + MapTileIndex.getY(pMapTileIndex)
                                + "/" + MapTileIndex.getX(pMapTileIndex)
                                + ".png";
                    }
                });
                mapView.invalidate();
                // The active label is selected and white and the other goes back to the primary
                // colour; the standard branch does the mirror image.
                standardView.setSelected(false);
                standardView.setTextColor(getResources().getColor(R.color.colorPrimary));
                satelliteView.setSelected(true);
                satelliteView.setTextColor(getResources().getColor(android.R.color.white));
                isSatelliteView = true;
                break;

            // Returns to osmdroid's default MAPNIK street tiles.
            case R.id.standardView:
                System.gc();
                mapView.setTileSource(TileSourceFactory.MAPNIK);
                mapView.invalidate();
                satelliteView.setSelected(false);
                satelliteView.setTextColor(getResources().getColor(R.color.colorPrimary));
                standardView.setSelected(true);
                standardView.setTextColor(getResources().getColor(android.R.color.white));
                isSatelliteView = false;
                break;
        }
    }

    /**
     * After a rotation the open picker is closed and built again, so it reopens on the last chosen
     * day held in mYearStart, mMonthStart and mDayStart.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isDateDialogOpen) {
            dateDialog.dismiss();
            showDialog();
        }
    }

    /**
     * Time of the last accepted fix, used by the 100 ms throttle in onLocationChanged.
     */
    long mLastTime = 0; // milliseconds
    double mSpeed = 0.0; // km/h

    /**
     * Builds a picker that starts on the stored day; choosing a date resets the map and loads that
     * day's points through ShowTrackPoints.
     */
    private void showDialog() {
        Log.i("DialogShow", "DatePicker");

        // DatePicker months count from 0, and this listener stores them as they come; only the
        // text it shows adds 1.
        dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYearStart = year;
                mMonthStart = monthOfYear;
                mDayStart = dayOfMonth;

                // Month index 0 with day 7 shows as "1/7/" followed by the year, with no zero
                // padding.
                btn_track_point_set_date.setText(new StringBuilder().append(mMonthStart + 1).append("/").append(mDayStart).append("/").append(mYearStart));
                Log.e("btn_DATE", "" + String.valueOf(btn_track_point_set_date));

                // Read back from the button, so the request uses exactly the text shown.
                start_date = btn_track_point_set_date.getText().toString();
                if (UTILS.isNetworkAvailable(getActivity())) {
                    try {
                        // Fresh lists are made before the new fetch; ShowTrackPoints later swaps
                        // in its own list.
                        mArrayListmLatLng = new ArrayList<LatLng>();
                        mTrackPointsArrayList = new ArrayList<TrackPointsModel>();
                        mapView.setBuiltInZoomControls(false);
                        mapView.setMultiTouchControls(true);
                        mapView.setMaxZoomLevel(19.0);
                        mapController = mapView.getController();
                        init();
                        double latitude = Constance.Current_lat;
                        double longitude = Constance.Current_lon;
                        GeoPoint centerPoint = new GeoPoint(latitude, longitude);
                        mapController.setCenter(centerPoint);

                        Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (loc == null) {
                            loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                        if (loc != null) {
                            onLocationChanged(loc);
                        } else {
                            //disable myLocation overlay
                            myLocationOverlay.setEnabled(false);
                        }
                        // Any exception in this block is caught and ignored, so a failed date pick
                        // shows no message and leaves the map as set up so far.
                        startPoint = null;
                        destinationPoint = null;
                        viaPoints = new ArrayList<GeoPoint>();

                        mItineraryMarkers = new FolderOverlay(getActivity());
                        mItineraryMarkers.setName(getString(R.string.itinerary_markers_title));
                        mapView.getOverlays().add(mItineraryMarkers);

                        // A position outside mDriverList throws here; the empty catch swallows it
                        // and no fetch starts.
                        String server = Constance.mDriverList.get(position).getServer();
                        String Trackinguname = Constance.mDriverList.get(position).getTrackinguname();
                        new ShowTrackPoints(server, Trackinguname).execute();
                    } catch (Exception e) {
                    }
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
                isDateDialogOpen = false;
            }
        }, mYearStart, mMonthStart, mDayStart);
        // Days after today cannot be picked.
        dateDialog.getDatePicker().setMaxDate(new Date().getTime());
        // Back and outside taps do not close the picker, so only its buttons do, and both of them
        // clear isDateDialogOpen.
        dateDialog.setCancelable(false);
        // The custom negative button clears the flag so a later rotation does not reopen a closed
        // picker.
        dateDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDateDialogOpen = false;
                dialog.dismiss();
            }
        });
        dateDialog.show();
        isDateDialogOpen = true;
    }

    /**
     * A tap on empty map closes any open pin info windows and returns true, which marks the tap as
     * handled.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        InfoWindow.closeAllInfoWindowsOn(mapView);
        return true;
    }

    /**
     * Returning false leaves long presses to other overlays.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    /**
     * Reverse-geocodes a point through Nominatim and joins the first result's address lines with
     * ", ". It returns "" when there is no result or the request throws IOException.
     */
    public String getAddress(GeoPoint position) {
        GeocoderNominatim gn = new GeocoderNominatim(userAgent);
        String address = null;
        try {
            // Asks for at most one result, so only addresses.get(0) matters.
            List<Address> addresses = gn.getFromLocation(position.getLatitude(), position.getLongitude(), 1);
            StringBuilder sb = new StringBuilder();
            if (addresses.size() > 0) {
                Address a = addresses.get(0);
                int idx = a.getMaxAddressLineIndex();
                // getMaxAddressLineIndex is the last valid index, hence the inclusive bound; lines
                // "A" and "B" become "A, B".
                for (int i = 0; i <= idx; i++) {
                    if (i != 0)
                        sb.append(", ");
                    sb.append(a.getAddressLine(i));
                }
                address = sb.toString();
            }
        } catch (IOException e) {
        }
        if (address != null) {
            return address;
        } else {
            return "";
        }
    }

    /**
     * Binds the date and map-type controls and then starts today's load; it must run after the
     * view is inflated, because GetCurrentDate writes to the date button.
     */
    private void initialization() {
        // Being cleared just before the check below means the standard label is the one marked
        // each time this runs.
        isSatelliteView = false;
        position = Constance.selectedTrackerPosition;
        btn_track_point_set_date = convertView.findViewById(R.id.btn_track_point_set_date);
        btn_track_point_set_date.setOnClickListener(this);
        satelliteView = convertView.findViewById(R.id.satelliteView);
        standardView = convertView.findViewById(R.id.standardView);
        satelliteView.setOnClickListener(this);
        standardView.setOnClickListener(this);
        if (isSatelliteView) {
            satelliteView.setSelected(true);
            satelliteView.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            standardView.setSelected(true);
            standardView.setTextColor(getResources().getColor(android.R.color.white));
        }
        // Sets the stored day to today and, through updateDisplay, starts today's fetch.
        GetCurrentDate();
    }

    /**
     * Refreshes the shared current position and the tracker index and sets zoom 19; mapController
     * must already be assigned.
     */
    private void init() {
        gps = new GPSService(getActivity());
        // On success the fix is written to Constance.Current_lat and Current_lon, which callers
        // read right after to centre the map. Otherwise a settings prompt is shown and the old
        // values stay.
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            Constance.Current_lat = latitude;
            Constance.Current_lon = longitude;
        } else {
            gps.showSettingsAlert(getContext());
        }
        // Reset here as well, so a date pick uses the tracker chosen most recently elsewhere.
        position = Constance.selectedTrackerPosition;
        //set up the map
        mapController.setZoom(19);
    }

    /**
     * Fills the day fields from the device clock; a Calendar month of 2 and day 5 give "3/5/"
     * followed by the year.
     */
    private void GetCurrentDate() {
        final Calendar c = Calendar.getInstance();
        mYearStart = c.get(Calendar.YEAR);
        mMonthStart = c.get(Calendar.MONTH);
        mDayStart = c.get(Calendar.DAY_OF_MONTH);
        current_date = mMonthStart + 1 + "/" + mDayStart + "/" + mYearStart;
        Log.e("current_date ", "" + current_date);
        updateDisplay();

    }

    /**
     * Shows the stored day on the button, copies it into start_date and starts a quiet fetch for
     * that day with no progress dialog.
     */
    private void updateDisplay() {
        btn_track_point_set_date.setText(new StringBuilder().append(mMonthStart + 1).append("/").append(mDayStart).append("/").append(mYearStart));
        Log.e("btn_DATE", "" + btn_track_point_set_date.getText().toString());
        start_date = btn_track_point_set_date.getText().toString();
        // With no network the alert is shown and the map keeps whatever it drew before.
        if (UTILS.isNetworkAvailable(getActivity())) {
            try {
                // The list is replaced, not cleared; the background task hands over its own list.
                mArrayListmLatLng.clear();
                mTrackPointsArrayList = new ArrayList<>();
                // The server and tracking name come from the selected tracker; a bad position
                // throws here and is printed, and no fetch starts.
                new No_data_Available_Today(Constance.mDriverList.get(position).getServer(), Constance.mDriverList.get(position).getTrackinguname()).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            UTILS.showNetworkAlertDialog(getActivity());
        }
    }

    /**
     * Fetches one day's points without a progress dialog and hands them to updateMyLocation; it is
     * the quiet load used for today.
     */
    class No_data_Available_Today extends AsyncTask<String, String, String> {
        private String serverName, trackName;
        // Filled on the background thread; onPostExecute hands it to the UI thread.
        private final ArrayList<TrackPointsModel> points = new ArrayList<TrackPointsModel>();

        public No_data_Available_Today(String serverName, String trackName) {
            this.serverName = serverName;
            this.trackName = trackName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // The shared url field is overwritten on each fetch; the date and name go into the
                // query as they are.
                url = "https://" + serverName + "/webservices/csv_file_access_m.php?" + "trackinguname="
                        + trackName + "&start_date=" + start_date + "&end_date=" + start_date;
                Log.e("url TrackPoints without", url);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl_GET(url);
                // The body is parsed as a JSON array of objects with name, description and
                // coordinates. If the body is not an array, the list stays empty. A missing
                // key stops the loop and keeps only the entries added so far.
                JSONArray jsonArray = new JSONArray(xml);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject_data = jsonArray.getJSONObject(i);
                        TrackPointsModel trackPointsModel = new TrackPointsModel();
                        trackPointsModel.setName(jsonObject_data.getString("name"));
                        trackPointsModel.setDescription(jsonObject_data.getString("description"));
                        trackPointsModel.setCoordinates(jsonObject_data.getString("coordinates"));

                        points.add(trackPointsModel);
                    }
                }
            } catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread, so swapping the list here keeps the background work away from
         * mTrackPointsArrayList; an empty list leads updateMyLocation to plot nothing.
         */
        @Override
        protected void onPostExecute(String result) {
            mTrackPointsArrayList = points;
            updateMyLocation();
        }
    }

    /**
     * Fetches the chosen day's points behind a progress dialog; an empty result falls back to
     * today.
     */
    class ShowTrackPoints extends AsyncTask<String, String, String> {
        private String serverName, trackName;
        // Filled on the background thread; onPostExecute hands it to the UI thread.
        private final ArrayList<TrackPointsModel> points = new ArrayList<TrackPointsModel>();

        public ShowTrackPoints(String serverName, String trackName) {
            this.serverName = serverName;
            this.trackName = trackName;
        }

        /**
         * The dialog opened here stays up until an empty or one-entry result closes it or the
         * address chain reaches GettingLatLongLast.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            // Being cancelable, a back press hides the dialog while the fetch and lookups keep
            // running.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                url = "https://" + serverName + "/webservices/csv_file_access_m.php?" + "trackinguname="
                        + trackName + "&start_date=" + start_date + "&end_date=" + start_date;
                Log.e("url TrackPoints", url);
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl_GET(url);
                JSONArray jsonArray = new JSONArray(xml);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject_data = jsonArray.getJSONObject(i);
                        TrackPointsModel trackPointsModel = new TrackPointsModel();
                        trackPointsModel.setName(jsonObject_data.getString("name"));
                        trackPointsModel.setDescription(jsonObject_data.getString("description"));
                        trackPointsModel.setCoordinates(jsonObject_data.getString("coordinates"));

                        points.add(trackPointsModel);
                    }

                }
            } catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            return null;
        }

        /**
         * Swaps in the fetched list on the UI thread and then decides between plotting and falling
         * back.
         */
        @Override
        protected void onPostExecute(String result) {
            mTrackPointsArrayList = points;
            Log.e("ShowTrackPoints ", "Constance.mTrackPointsArrayList.size" + mTrackPointsArrayList.size());
            // With no points, GetCurrentDate resets the stored day and the button to today and
            // loads today's data, so an empty chosen day brings the page back to today.
            if (mTrackPointsArrayList.size() == 0) {
                GetCurrentDate();
            } else {
                // updateMyLocation checks the map itself as well; this check just skips the call
                // early.
                if (mapView != null) {
                    updateMyLocation();
                }
            }

        }

    }

    /**
     * The map exists only after setUserVisibleHint has run with an inflated view.
     */
    private boolean checkReady() {
        return mapView != null;
    }

    /**
     * Turns the fetched entries into route points and the first and last marker data, then starts
     * the address chain that draws them.
     */
    private void updateMyLocation() {
        if (!checkReady())
            return;

        mArrayListmLatLng = new ArrayList<LatLng>();
        if (mTrackPointsArrayList.size() > 1) {
            // Entry 0 of the response is never plotted; the loop starts at 1, so index 1 is
            // treated as the first point. A response of one entry has no point to plot and, like
            // an empty one, only closes the dialog.
            for (int i = 1; i < mTrackPointsArrayList.size(); i++) {
                //Mapping latlong to mArrayListmLatLng
                objLatLong = mTrackPointsArrayList.get(i).getCoordinates();
                // Coordinates come as "longitude,latitude", so index 1 is read as latitude;
                // "77.5,12.9" gives latitude 12.9 and longitude 77.5.
                String[] latlong_all = objLatLong.split(",");
                lat_all = Double.parseDouble(latlong_all[1]);
                lng_all = Double.parseDouble(latlong_all[0]);
                mLatLng = new LatLng(lat_all, lng_all);
                mArrayListmLatLng.add(mLatLng);

                // Reads entry 1 on every pass with the same result, so after the loop these fields
                // hold the first plotted point.
                objLatiLongiFirst = mTrackPointsArrayList.get(1).getCoordinates();
                String[] latlong_first = objLatiLongiFirst.split(",");
                lat_first = Double.parseDouble(latlong_first[1]);
                lng_first = Double.parseDouble(latlong_first[0]);
                lati_f = String.valueOf(lat_first);
                longi_f = String.valueOf(lng_first);
                mLatLongFirst = new LatLng(lat_first, lng_first);

                // Overwritten on each pass, so after the loop these hold the final entry's point.
                objLatiLongiLast = mTrackPointsArrayList.get(i).getCoordinates();
                String[] latlong_last = objLatiLongiLast.split(",");
                lat_last = Double.parseDouble(latlong_last[1]);
                lng_last = Double.parseDouble(latlong_last[0]);
                lati_l = String.valueOf(lat_last);
                longi_l = String.valueOf(lng_last);
                mLatLongLast = new LatLng(lat_last, lng_last);

                First_name_last = mTrackPointsArrayList.get(i).getName();
                FirstDescription_last = mTrackPointsArrayList.get(i).getDescription();
                Driver_Name_last = Constance.mDriverList.get(position).getDriver() + " LIC";
                Tracking_UserName_last = Constance.mDriverList.get(position).getTrackinguname();

                // Each description must contain a comma, or substring throws. Text before the
                // first comma holds the "Spd:" part, and the rest is the id: "T Spd: 40,123" gives
                // "T Spd: 40" and id "123".
                String con = FirstDescription_last.substring(0, FirstDescription_last.indexOf(","));
                String id = FirstDescription_last.substring(FirstDescription_last.indexOf(",") + 1, FirstDescription_last.length());
                Log.e("splitt--", "" + id);
                id_last = id;
                // Splitting on "Spd:" gives the text before the speed and the speed itself;
                // End_Snippet later reads both halves.
                x_last = con.split("Spd:");
            }
            try {
                // lati_f starts as "" and is only set inside the loop above, so this check looks
                // for a first point that was never read.
                if (lati_f.isEmpty() || longi_f.isEmpty()) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } else {
                    String uri = "https://geo-lookup.example/address/getAddress.php?";

                    //resolve the address of the first point
                    new GettingAddressFromLatLng(lati_f, longi_f).execute(uri);
                }
            } catch (Exception e) {
                // Any exception while starting the lookup shows the lost-connection toast and
                // leaves the dialog as it is.
                UTILS.ShowInterNetLostToast(getActivity());
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * First link of the address chain: it resolves the first point into display_name and then
     * always starts GettingLatLongLast.
     */
    class GettingAddressFromLatLng extends AsyncTask<String, String, String> {

        private JSONObject response;
        private List<NameValuePair> params;
        private String lat, lon;

        public GettingAddressFromLatLng(String lat, String lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            // The coordinates go as "latitude" and "longitude" query parameters on a GET request
            // to the URL passed to execute.
            params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("latitude", lat));
            params.add(new BasicNameValuePair("longitude", lon));

            // A null response makes the next line throw; the catch then closes the dialog, and
            // onPostExecute still runs the second lookup.
            response = WebAPIRequest.makeJsonObjHttpRequest(args[0], "GET", params);
            try {
                String success = response.getString("Success");
                // Only a "Success" value equal to "True", in any letter case, is used; otherwise
                // display_name keeps its value from an earlier run.
                if (success.equalsIgnoreCase("True")) {
                    JSONArray jsonArray = response.getJSONArray("address");
                    // When the array has several entries, the last one's address is what remains
                    // in display_name.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject_data = jsonArray.getJSONObject(i);
                        display_name = jsonObject_data.getString("address");
                        Log.e("display name", display_name);
                        Log.e("length of display", "" + display_name.length());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            return null;
        }

        /**
         * Runs whether or not the first lookup succeeded, so the map is drawn even without a start
         * address.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                // The last point's coordinates come from the lati_l and longi_l fields set by
                // updateMyLocation, not from this task.
                String uri = "https://geo-lookup.example/address/getAddress.php?";
                //resolve the address of the last point
                new GettingLatLongLast(lati_l, longi_l).execute(uri);
            } catch (Exception e) {
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

    }

    /**
     * Second link of the chain: it resolves the last point into display_name_last, ends the
     * progress dialog and draws the pins and route.
     */
    class GettingLatLongLast extends AsyncTask<String, String, String> {

        private JSONObject response;
        private List<NameValuePair> params;
        private String lat, lon;

        public GettingLatLongLast(String lat, String lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("latitude", lat));
            params.add(new BasicNameValuePair("longitude", lon));
            response = WebAPIRequest.makeJsonObjHttpRequest(args[0], "GET", params);
            try {
                String success = response.getString("Success");
                if (success.equalsIgnoreCase("True")) {
                    JSONArray jsonArray = response.getJSONArray("address");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject_data = jsonArray.getJSONObject(i);
                        display_name_last = jsonObject_data.getString("address");
                    }
                } else {
                    // Any reply other than "True" clears the end address, so a stale one is not
                    // shown.
                    display_name_last = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Closes the dialog, builds the pin texts, then rebuilds all overlays from the fields set
         * by updateMyLocation and the first lookup.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } finally {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Cleared in finally, so it is null even if dismiss threw; the later dismiss check
                // then finds nothing to close.
                progressDialog = null;
            }

            // Snippets need at least two entries, since both read index 1.
            if (mTrackPointsArrayList.size() > 1) {
                // Both pin texts use entry 1 for the start and the fields from the final loop pass
                // for the end.
                String First_name = mTrackPointsArrayList.get(1).getName();
                String description = mTrackPointsArrayList.get(1).getDescription();
                String Driver_Name = Constance.mDriverList.get(position).getDriver() + " LIC";
                String Tracking_UserName = Constance.mDriverList.get(position).getTrackinguname();
                Log.e("description", description);
                // Like the loop in updateMyLocation, this needs a comma in the description, and
                // x[1] below needs "Spd:" before it.
                String con = description.substring(0, description.indexOf(","));
                String id = description.substring(description.indexOf(",") + 1, description.length());
                Log.e("splitt--", "" + id);

                // "T Spd: 40" splits into "T " and " 40", which the pin text shows as "T " and
                // "Spd:  40".
                String[] x = con.split("Spd:");
                String newLine = System.getProperty("line.separator");
                // The start text has the name in brackets, then the address, the text before the
                // speed, the driver with " LIC", a blank line, the tracking name, the speed and
                // the id, each on its own line.
                Start_Snippet = "(" + First_name + ") " + newLine + display_name + newLine + x[0]
                        + " " + newLine + Driver_Name + newLine + newLine + Tracking_UserName + newLine + "Spd: " + x[1] + newLine + id;
                End_Snippet = "(" + First_name_last + ")" + newLine + display_name_last + " " + x_last[0]
                        + " " + newLine + Driver_Name_last + newLine + Tracking_UserName_last + newLine + "Spd: "
                        + x_last[1] + newLine + id_last;
            }

            //markers
            // The tap and location overlays go back under the new markers and line.
            mapView.getOverlays().clear();
            // Removing everything drops the pins and line from any earlier day before the new ones
            // go on.
            mapView.getOverlays().add(new MapEventsOverlay(getActivity(), TrackPointsFragment.this));
            mapView.getOverlays().add(myLocationOverlay);
            // Green marks the first point and red the last; each gets its own overlay because an
            // overlay takes one drawable.
            Drawable marker = getResources().getDrawable(R.drawable.pin_green);
            int markerWidth = marker.getIntrinsicWidth();
            int markerHeight = marker.getIntrinsicHeight();
            marker.setBounds(0, markerHeight, markerWidth, 0);

            myItemizedOverlay = new MyItemizedOverlay(marker);
            mapView.getOverlays().add(myItemizedOverlay);

            // mLatLongFirst and mLatLongLast are only set inside updateMyLocation's loop, so
            // drawing relies on that loop having run.
            GeoPoint myPoint = new GeoPoint(mLatLongFirst.latitude, mLatLongFirst.longitude);
            Log.e("myPointStart", "mLatLongFirst " + myPoint);
            myItemizedOverlay.addItem(myPoint, "myPointStart", Start_Snippet);

            // Centring on the start and then on the end leaves the end as the centre until the
            // bounding-box zoom moves it.
            mapController.setCenter(myPoint);

            //markers
            Drawable marker2 = getResources().getDrawable(R.drawable.pin_red);
            int markerWidth2 = marker2.getIntrinsicWidth();
            int markerHeight2 = marker2.getIntrinsicHeight();
            marker2.setBounds(0, markerHeight2, markerWidth2, 0);

            myItemizedOverlay = new MyItemizedOverlay(marker2);
            mapView.getOverlays().add(myItemizedOverlay);
            GeoPoint myPoint2 = new GeoPoint(mLatLongLast.latitude, mLatLongLast.longitude);
            Log.e("myPointEnd", "mLatLongLast " + myPoint2);
            myItemizedOverlay.addItem(myPoint2, "myPointEnd", End_Snippet);

            mapController.setCenter(myPoint2);
            //draw a line
            Polyline line = new Polyline();
            line.setWidth(5f);
            line.setColor(Color.BLUE);
            //Adding points to your line:
            List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
            for (int i = 0; i < mArrayListmLatLng.size(); i++) {
                LatLng latLng = mArrayListmLatLng.get(i);
                // The text of a Google LatLng has the form "lat/lng: (a,b)", and the next lines
                // take the numbers back out of it.
                String coordinate = latLng.toString();
                String[] prefixAndRest = coordinate.split("lat/lng: ");
                // Dropping the brackets from "(12.5,77.25)" leaves "12.5,77.25", which splits into
                // latitude 12.5 and longitude 77.25.
                String latLngText = prefixAndRest[1].substring(1, prefixAndRest[1].length() - 1);
                String[] latLngParts = latLngText.split(",");
                double lat = Double.valueOf(latLngParts[0].trim());
                double lng = Double.valueOf(latLngParts[1].trim());
                geoPoints.add(new GeoPoint(lat, lng));
            }
            line.setPoints(geoPoints);

            mapView.getOverlays().add(line);
            // An animated zoom fits the whole route; with no points the zoom goes to 19 at the end
            // pin.
            if (geoPoints.size() > 0) {
                BoundingBox bb = BoundingBox.fromGeoPoints(geoPoints);
                mapView.zoomToBoundingBox(bb, true);
            } else {
                mapController.setZoom(19);
            }
            // The location arrow is moved to the start of the route and the map animates there,
            // until the next accepted live fix moves it back.
            myLocationOverlay.setLocation(new GeoPoint(mLatLongFirst.latitude, mLatLongFirst.longitude));
            if (myLocationOverlay.isEnabled() && myLocationOverlay.getLocation() != null) {
                mapView.getController().animateTo(myLocationOverlay.getLocation());
                mapView.setMapOrientation(-mAzimuthAngleSpeed);
            }

            mapView.invalidate();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * These empty methods are required by LocationListener; provider on/off and status changes are
     * ignored.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
