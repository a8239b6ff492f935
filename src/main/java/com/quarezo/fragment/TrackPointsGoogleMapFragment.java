/*
 * Loads one day of a tracker's points from that tracker's server and draws them as a blue path
 * with a green start pin and a red end pin. It also lets the user pick the day and switch between
 * the normal and satellite map types. Setup loads today at once, while a picked day goes through a
 * second loader that falls back to today when the day has no points. Each step after the fetch
 * starts from the previous task's onPostExecute, so the steps share fields instead of passing
 * results: the point list, the derived path, the first and last coordinates, and the two address
 * strings. The tracker is the entry at the position read from Constance during setup.
 */
package com.quarezo.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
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

import androidx.fragment.app.Fragment;

import com.constance.Constance;
import com.constance.UTILS;
import com.constance.WebAPIRequest;
import com.constance.XMLParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.model.TrackPointsModel;
import com.prinenix.onlinetracking.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one tracker's recorded points for a single day on a Google map. A load runs in this order:
 * fetch the points, build the path, look up the first address, look up the last address, then
 * draw. The progress dialog stays up until the last step, or until the fallback pin of a day
 * without points.
 */
public class TrackPointsGoogleMapFragment extends Fragment implements
        View.OnClickListener, OnMapReadyCallback {

    View convertView;
    Button buttonSetTrackDate;
    GoogleMap googleMap;
    TextView satelliteView, standardView;
    String current_date;
    /**
     * The stored day, shown on the button and used as the picker's starting day; the month is
     * zero-based as in Calendar, so the display adds one.
     */
    int mYearStart;
    int mMonthStart;
    int mDayStart;
    /**
     * Index into Constance.mDriverList, read once at setup; each load takes the server and
     * tracking user name from that entry.
     */
    int position;
    DatePickerDialog dateDialog;
    /**
     * Keeps the chosen map type so onMapReady can apply it when the map arrives after a button
     * press.
     */
    boolean isSatelliteView = false;
    /**
     * True only while the picker is shown; onConfigurationChanged uses it to reopen the picker.
     */
    boolean isDateDialogOpen = false;
    /**
     * The button text in M/D/YYYY form, sent as both start_date and end_date so the request covers
     * a single day.
     */
    String start_date = "";
    /**
     * Path points of the current load, built by updateMyLocation and read by the final draw step.
     */
    ArrayList<LatLng> mArrayListmLatLng = new ArrayList<LatLng>();
    /**
     * Raw points of the current load, filled on a background thread and read on the main thread
     * once the task has finished.
     */
    public ArrayList<TrackPointsModel> mTrackPointsArrayList = new ArrayList<TrackPointsModel>();

    ProgressDialog progressDialog;
    /**
     * Text forms of the first and last point for the address lookups; an empty value means this
     * load built no path.
     */
    String latitude_first = "";
    String longitude_first = "";

    String latitude_last = "";
    String longitude_last = "";

    /**
     * Positions of the green start pin and the red end pin, set while the path is built.
     */
    LatLng mLatLongFirst;
    LatLng mLatLongLast;

    /**
     * Filled by the two address lookups and placed in the pin snippets.
     */
    String displayNameFirst = "";
    String displayNameLast = "";
    /**
     * Pieces of the end pin's snippet, taken from the last point while the path is built.
     */
    String First_name_last, FirstDescription_last, Driver_Name_last, Tracking_UserName_last;
    String[] x_last;
    String id_last;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_layout_trackpoints, container, false);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Runs after inflation because it looks up its views in convertView.
        initialization();

        return convertView;
    }

    /**
     * Reads the tracker position and asks for the map asynchronously. It then wires the buttons
     * and marks the standard label selected, since isSatelliteView was just set to false. Last, it
     * starts today's load through GetCurrentDate, which may finish before the map is ready, so the
     * drawing steps check for a null map.
     */
    private void initialization() {

        isSatelliteView = false;
        position = Constance.selectedTrackerPosition;

        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMap);
        supportMapFragment.getMapAsync(this);

        buttonSetTrackDate = convertView.findViewById(R.id.buttonSetTrackDate);
        buttonSetTrackDate.setOnClickListener(this);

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

        GetCurrentDate();

    }

    /**
     * Handles the date button and the two map-type labels, which act as a toggle: the selected
     * label has white text and the other has the primary colour.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.buttonSetTrackDate) {
            showDialog();
        } else if (id == R.id.satelliteView) {
            System.gc();
            // Before onMapReady there is no map yet; onMapReady then applies isSatelliteView. The
            // same holds for the standard branch below.
            if (googleMap != null) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
            standardView.setSelected(false);
            standardView.setTextColor(getResources().getColor(R.color.colorPrimary));
            satelliteView.setSelected(true);
            satelliteView.setTextColor(getResources().getColor(android.R.color.white));
            isSatelliteView = true;
        } else if (id == R.id.standardView) {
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

    }

    /**
     * Builds a picker that starts at the stored day. Picking a day stores it, updates the button
     * and starts ShowTrackPoints for that day.
     */
    @SuppressWarnings("deprecation")
    private void showDialog() {
        dateDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int selectedYear,
                                          int selectedMonth, int selectedDay) {


                        mYearStart = selectedYear;
                        mMonthStart = selectedMonth;
                        mDayStart = selectedDay;

                        // Picker months are zero-based, so month 0 with day 7 shows as "1/7/"
                        // followed by the year.
                        buttonSetTrackDate.setText(new StringBuilder().append(mMonthStart + 1).append("/").append(mDayStart).append("/").append(mYearStart));
                        // Read back from the button so the request uses exactly the displayed
                        // text.
                        start_date = buttonSetTrackDate.getText().toString();

                        if (UTILS.isNetworkAvailable(getActivity())) {
                            try {
                                // Both lists are replaced before the task starts, so a failed
                                // request leaves an empty list and onPostExecute falls back to
                                // today.
                                mArrayListmLatLng = new ArrayList<LatLng>();

                                mTrackPointsArrayList = new ArrayList<TrackPointsModel>();
                                new ShowTrackPoints(Constance.mDriverList.get(position).getServer(), Constance.mDriverList.get(position).getTrackinguname()).execute();
                            } catch (Exception e) {
                            }
                        } else {
                            UTILS.showNetworkAlertDialog(getActivity());
                        }

                        // Cleared whether or not a load started, because the picker has closed
                        // either way.
                        isDateDialogOpen = false;

                    }
                }, mYearStart, mMonthStart, mDayStart);

        // Days after today can't be picked.
        dateDialog.getDatePicker().setMaxDate(new Date().getTime());
        // Since the dialog can't be cancelled, only the set and cancel buttons close it, and both
        // clear isDateDialogOpen.
        dateDialog.setCancelable(false);
        dateDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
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
     * Reopens an open picker after a configuration change. The new dialog starts at the stored
     * day, that is the last confirmed day, not one scrolled to but not yet set.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (isDateDialogOpen) {
            dateDialog.dismiss();
            showDialog();
        }

    }

    /**
     * Sets the stored day to today and calls updateDisplay, which starts today's load;
     * ShowTrackPoints also comes here when a picked day is empty.
     */
    private void GetCurrentDate() {

        Calendar c = Calendar.getInstance();
        mYearStart = c.get(Calendar.YEAR);
        mMonthStart = c.get(Calendar.MONTH);
        mDayStart = c.get(Calendar.DAY_OF_MONTH);

        current_date = String.valueOf(mMonthStart + 1) + "/" + mDayStart + "/" + mYearStart;

        Log.e("current_date ", "" + current_date);

        updateDisplay();
    }

    /**
     * Writes the stored day to the button and starts GetAvailableDataForToday for it. Without a
     * network only the alert appears and no progress dialog is shown.
     */
    private void updateDisplay() {

        buttonSetTrackDate.setText(new StringBuilder().append(mMonthStart + 1).append("/").append(mDayStart).append("/").append(mYearStart));
        start_date = buttonSetTrackDate.getText().toString();

        if (UTILS.isNetworkAvailable(getActivity())) {
            try {
                mArrayListmLatLng.clear();

                mTrackPointsArrayList = new ArrayList<TrackPointsModel>();
                new GetAvailableDataForToday(Constance.mDriverList.get(position).getServer(), Constance.mDriverList.get(position).getTrackinguname()).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            UTILS.showNetworkAlertDialog(getActivity());
        }

    }

    /**
     * Applies the remembered map type so a label pressed before the map arrived still counts,
     * hides the map toolbar and centres at zoom 17 on the same Constance position that
     * updateCurrentLocation pins.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMapType(isSatelliteView ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Constance.D_lat, Constance.D_lon), 17));
    }

    /**
     * Fallback for a load without points: a red pin at Constance.D_lat and D_lon with the camera
     * at zoom 17.
     */
    private void updateCurrentLocation() {
        if (googleMap == null) {
            // The map is not ready yet: the pin is drawn once it is, after onMapReady has set it.
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMap)).getMapAsync(map -> updateCurrentLocation());
            return;
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));
        markerOptions.position(new LatLng(Constance.D_lat, Constance.D_lon));
        googleMap.addMarker(markerOptions);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Constance.D_lat, Constance.D_lon), 17));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Turns the fetched points into the path and the first and last values, then starts the first
     * address lookup. The loop starts at index 1, so a load of N points gives N-1 path points and
     * needs at least two points for any first or last value.
     */
    private void updateMyLocation() {

        double latitude = 0, longitude = 0;
        mArrayListmLatLng = new ArrayList<LatLng>();
        // The first and last values belong to this load only; the loop below sets them again.
        latitude_first = longitude_first = latitude_last = longitude_last = "";
        if (mTrackPointsArrayList.size() > 0) {

            for (int i = 1; i < mTrackPointsArrayList.size(); i++) {

                // Coordinates are "longitude,latitude": "10.5,20.25" gives latitude 20.25 and
                // longitude 10.5.
                String[] mSplit = mTrackPointsArrayList.get(i).getCoordinates().split(",");

                latitude = Double.parseDouble(mSplit[1]);
                longitude = Double.parseDouble(mSplit[0]);

                LatLng mLatLng = new LatLng(latitude, longitude);
                mArrayListmLatLng.add(mLatLng);

                // The first values always come from index 1, so every pass sets them to the same
                // result.
                String[] mSplitFirst = mTrackPointsArrayList.get(1).getCoordinates().split(",");
                double latitude_first = Double.parseDouble(mSplitFirst[1]);
                double longitude_first = Double.parseDouble(mSplitFirst[0]);

                this.latitude_first = String.valueOf(latitude_first);
                this.longitude_first = String.valueOf(longitude_first);

                mLatLongFirst = new LatLng(latitude_first, longitude_first);

                // The last values are overwritten on each pass and end with the final index of the
                // list.
                String[] mSplitLast = mTrackPointsArrayList.get(i).getCoordinates().split(",");
                double latitude_last = Double.parseDouble(mSplitLast[1]);
                double longitude_last = Double.parseDouble(mSplitLast[0]);

                this.latitude_last = String.valueOf(latitude_last);
                this.longitude_last = String.valueOf(longitude_last);

                mLatLongLast = new LatLng(latitude_last, longitude_last);

                First_name_last = mTrackPointsArrayList.get(i).getName();
                FirstDescription_last = mTrackPointsArrayList.get(i).getDescription();

                // The end snippet shows the driver name with " LIC" appended.
                Driver_Name_last = Constance.mDriverList.get(position).getDriver() + " LIC";
                Tracking_UserName_last = Constance.mDriverList.get(position).getTrackinguname();

                // The description before its first comma is split on "Spd:" and the text after
                // that comma is kept: "Go Spd:40,A7" gives x_last ["Go ", "40"] and id_last "A7".
                x_last = FirstDescription_last.substring(0, FirstDescription_last.indexOf(",")).split("Spd:");
                id_last = FirstDescription_last.substring(FirstDescription_last.indexOf(",") + 1, FirstDescription_last.length());

            }

            try {

                // These fields are reset at the start of each build. They are empty when this load
                // has fewer than two points.
                if (!latitude_first.isEmpty() && !longitude_first.isEmpty()) {
                    // The dialog stays open here, because this lookup chains to the last lookup,
                    // which closes it when it draws.
                    new GettingAddressOfFirstLatLng(latitude_first, longitude_first).execute("https://address-lookup.example/address/getAddress.php?");
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            } catch (Exception e) {
                UTILS.ShowInterNetLostToast(getActivity());
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }


    /**
     * Loads the stored day's points; used for the first load and after a picked day came back
     * empty. An empty result ends with the fallback pin, with no further retry.
     */
    class GetAvailableDataForToday extends AsyncTask<String, String, String> {

        private String serverName, trackName;

        public GetAvailableDataForToday(String serverName, String trackName) {
            this.serverName = serverName;
            this.trackName = trackName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each load makes a new dialog and keeps it in the shared field, so later steps close
            // the latest load's dialog.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            // Back closes the dialog, but the chain of tasks keeps running.
            progressDialog.setCancelable(true);
            progressDialog.show();
            Log.e("Progress Dialog", "TrackPoints Today");
        }

        @Override
        protected String doInBackground(String... arg0) {

            try {
                // The same start_date is sent as both ends of the range.
                String url = "https://" + serverName + "/webservices/csv_file_access_m.php?trackinguname=" + trackName + "&start_date=" + start_date + "&end_date=" + start_date;

                XMLParser xmlParser = new XMLParser();
                String xml = xmlParser.getXmlFromUrl_GET(url); // getting XML

                // The body is read as a JSON array of objects holding name, description and
                // coordinates. If the fetch or the array parse fails, the list is never cleared
                // and stays as the caller left it.
                JSONArray jsonArray = new JSONArray(xml);
                mTrackPointsArrayList.clear();
                if (jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        TrackPointsModel mTrackPointsModel = new TrackPointsModel();
                        mTrackPointsModel.setName(jsonObject.getString("name"));
                        mTrackPointsModel.setDescription(jsonObject.getString("description"));
                        mTrackPointsModel.setCoordinates(jsonObject.getString("coordinates"));

                        mTrackPointsArrayList.add(mTrackPointsModel);

                    }

                    // The count is logged only when the array has entries.
                    Log.i("TRACKPOINTS", "SIZE - " + mTrackPointsArrayList.size());
                }

            } catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty result shows the fallback pin and closes the dialog, while points start the
            // path build.
            if (mTrackPointsArrayList.size() > 0) {
                // updateMyLocation runs on the main thread here, after the background fill of the
                // list has ended.
                updateMyLocation();
            } else {
                updateCurrentLocation();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        }

    }


    /**
     * Sends the same request and parsing as GetAvailableDataForToday but starts from the picker;
     * only the handling of an empty day differs.
     */
    class ShowTrackPoints extends AsyncTask<String, String, String> {

        private String serverName, trackName;

        public ShowTrackPoints(String serverName, String trackName) {
            this.serverName = serverName;
            this.trackName = trackName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces any earlier load's dialog in the shared field.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            Log.e("Progress Dialog", "TrackPoints Show Points");
        }

        @Override
        protected String doInBackground(String... arg0) {

            try {
                // Uses the start_date just written by the picker callback.
                String url = "https://" + serverName + "/webservices/csv_file_access_m.php?trackinguname=" + trackName + "&start_date=" + start_date + "&end_date=" + start_date;
                Log.e("url TrackPoints", url);
                XMLParser xmlParser = new XMLParser();
                String xml = xmlParser.getXmlFromUrl_GET(url); // getting XML
                JSONArray jsonArray = new JSONArray(xml);
                // Cleared only after the array parses, so a failed request keeps the empty list
                // set in onDateSet.
                mTrackPointsArrayList.clear();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        TrackPointsModel mTrackPointsModel = new TrackPointsModel();
                        mTrackPointsModel.setName(jsonObject.getString("name"));
                        mTrackPointsModel.setDescription(jsonObject.getString("description"));
                        mTrackPointsModel.setCoordinates(jsonObject.getString("coordinates"));

                        mTrackPointsArrayList.add(mTrackPointsModel);
                    }
                }
            } catch (Exception e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // No points for the picked day closes this load's dialog, resets the date to today and
            // loads today instead.
            if (mTrackPointsArrayList.size() == 0) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                GetCurrentDate();
            } else {
                updateMyLocation();
            }

        }

    }


    /**
     * Looks up an address for the first point by sending latitude and longitude as GET parameters
     * to the URL passed to execute.
     */
    class GettingAddressOfFirstLatLng extends AsyncTask<String, String, String> {

        private String lat;
        private String lon;

        public GettingAddressOfFirstLatLng(String lat, String lon) {
            this.lat = lat;
            this.lon = lon;

        }

        private JSONObject response;
        private List<NameValuePair> params;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("latitude", lat));
            params.add(new BasicNameValuePair("longitude", lon));
            // The reply is a JSON object; only a Success value of "True", in any letter case, is
            // read further.
            response = WebAPIRequest.makeJsonObjHttpRequest(urls[0], "GET", params);
            try {

                if (response.getString("Success").equalsIgnoreCase("True")) { // success

                    JSONArray address_list = response.getJSONArray("address");

                    // When the array has several entries, the last one wins.
                    for (int i = 0; i < address_list.length(); i++) {
                        JSONObject c = address_list.getJSONObject(i);

                        displayNameFirst = c.getString("address");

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

        @Override
        protected void onPostExecute(String result) {

            try {

                // Starts whatever the first lookup returned, so the draw step still runs when no
                // address came back.
                new GettingAddressOfLastLatLng(latitude_last, longitude_last).execute("https://address-lookup.example/address/getAddress.php?");

            } catch (Exception e) {
                e.printStackTrace();

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }

        }

    }


    /**
     * Looks up the last point's address the same way, sets displayNameLast to empty when Success
     * isn't "True", and then draws the whole load.
     */
    class GettingAddressOfLastLatLng extends AsyncTask<String, String, String> {

        private String lat;
        private String lon;

        public GettingAddressOfLastLatLng(String lat, String lon) {
            this.lat = lat;
            this.lon = lon;

        }

        private JSONObject response;

        private List<NameValuePair> params;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("latitude", lat));
            params.add(new BasicNameValuePair("longitude", lon));
            // Same GET request as the first lookup, with the last point's latitude and longitude.
            response = WebAPIRequest.makeJsonObjHttpRequest(urls[0], "GET", params);
            try {

                if (response.getString("Success").equalsIgnoreCase("True")) { // success

                    JSONArray address_list = response.getJSONArray("address");

                    for (int i = 0; i < address_list.length(); i++) {
                        JSONObject c = address_list.getJSONObject(i);
                        displayNameLast = c.getString("address");

                    }
                }

                else {
                    displayNameLast = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Snippets belong to this task and stay null when the load has fewer than two points.
         */
        String End_Snippet;
        String Start_Snippet;

        @Override
        protected void onPostExecute(final String result) {

            if (!isAdded()) {
                // The screen was closed or made again while the addresses loaded: nothing to draw.
                return;
            }
            if (googleMap == null) {
                // The map is not ready yet: this step runs again once it is.
                ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMap)).getMapAsync(map -> onPostExecute(result));
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Needs index 1, the same first point that updateMyLocation used.
            if (mTrackPointsArrayList.size() > 1) {
                String First_name_stratup = mTrackPointsArrayList.get(1).getName();
                String First_Description_stratup = mTrackPointsArrayList.get(1).getDescription();
                String Driver_Name = Constance.mDriverList.get(position).getDriver() + " LIC";
                String Tracking_UserName = Constance.mDriverList.get(position).getTrackinguname();

                // Splits the first point's description the same way as the last point's, giving
                // the text before "Spd:", the speed and the id.
                String[] x = First_Description_stratup.substring(0, First_Description_stratup.indexOf(",")).split("Spd:");
                String id = First_Description_stratup.substring(First_Description_stratup.indexOf(",") + 1, First_Description_stratup.length());

                String line_separator = System.getProperty("line.separator");
                // Each part goes on its own line: the name in brackets, the address, the text
                // before the speed, the driver, the tracking user name, the speed and the id.
                Start_Snippet = "(" + First_name_stratup + ") " + line_separator + displayNameFirst + line_separator + x[0] + " " + line_separator + Driver_Name + line_separator + line_separator + Tracking_UserName + line_separator + "Spd: " + x[1] + line_separator + id;

                End_Snippet = "(" + First_name_last + ")" + line_separator + displayNameLast + " " + x_last[0] + " " + line_separator + Driver_Name_last + line_separator + Tracking_UserName_last + line_separator + "Spd: " + x_last[1] + line_separator + id_last;
            }

            // Removes the fallback pin and any earlier load's pins and path before drawing.
            googleMap.clear();

            //*******Start_Snippet marker******//
            MarkerOptions marker = new MarkerOptions();
            marker.snippet(Start_Snippet);
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green));
            // mLatLongFirst and mLatLongLast were set by this load's updateMyLocation.
            marker.position(new LatLng(mLatLongFirst.latitude, mLatLongFirst.longitude));
            googleMap.addMarker(marker);

            //*******End_Snippet marker******//
            MarkerOptions markerLast = new MarkerOptions();
            markerLast.snippet(End_Snippet);
            markerLast.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));
            markerLast.position(new LatLng(mLatLongLast.latitude, mLatLongLast.longitude));
            googleMap.addMarker(markerLast);

            PolylineOptions rectOptions = new PolylineOptions();
            rectOptions.width(5);
            rectOptions.color(Color.BLUE);

            LatLng latLng = null;
            double Latitude = 0.0, Longitude = 0.0;

            List<LatLng> points = new ArrayList<LatLng>();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Each path point is rebuilt from its text: "lat/lng: (20.25,10.5)" splits to
            // "(20.25,10.5)", loses its brackets and gives latitude 20.25 and longitude 10.5.
            for (int i = 0; i < mArrayListmLatLng.size(); i++) {

                // LatLng.toString() is "lat/lng: (lat,lng)"
                String[] latlong = mArrayListmLatLng.get(i).toString().split("lat/lng: ");

                String latLngText = latlong[1];
                latlong = latLngText.substring(1, latLngText.length() - 1).split(",");

                Latitude = Double.valueOf(latlong[0].trim());
                Longitude = Double.valueOf(latlong[1].trim());
                latLng = new LatLng(Latitude, Longitude);

                points.add(latLng);
                // Every path point widens the bounds, which then also take in both pins.
                builder.include(latLng);

            }

            rectOptions.addAll(points);
            googleMap.addPolyline(rectOptions);

            LatLngBounds bounds = builder.include(marker.getPosition()).include(markerLast.getPosition()).build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // A tenth of the screen width: on a 1080-pixel-wide screen the route keeps 108 pixels
            // from each edge.
            int padding = (int) (width * 0.10);
            // The overload with explicit width and height doesn't need the map view to have been
            // laid out.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));

            // Second check on the same dialog; it does nothing once the earlier dismiss has run.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

    }


}
