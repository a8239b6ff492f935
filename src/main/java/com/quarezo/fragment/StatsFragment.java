/*
 * Builds a trip report for the tracker selected in Constance.selectedTrackerPosition over a chosen
 * date range, and can export the report as a PDF attached to a mail. Pressing Go makes GetStats
 * fetch a JSON array of timestamped positions from the tracker's server and keep the points dated
 * on or after the start day. PreparationForGettingLatLong then splits those points into trips
 * wherever two consecutive points are more than five minutes apart. GettingLatLongAddress resolves
 * addresses for points that share a position with a trip's first or last point, using a local
 * database cache or a web service, and durationFilter turns the trips into rows with times,
 * addresses and kilometre distances. mStatsModelArrayList, cordinates and mAddressModelArrayList
 * share one index per kept point, and background tasks write them while the UI thread reads them,
 * so each stage must finish before the next starts.
 */
package com.quarezo.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.adapter.StatsAdapter;
import com.constance.Constance;
import com.constance.UTILS;
import com.constance.WebAPIRequest;
import com.database.DatabaseHelper;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.model.AddressModel;
import com.model.StatsModel;
import com.model.TimeAndAddressModel;
import com.prinenix.onlinetracking.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class StatsFragment extends Fragment implements View.OnClickListener {
    TextView buttonStartDate, buttonEndDate;
    private Button buttonStatsGo, buttonStatsMail;
    public StatsAdapter mAdapter;
    public ListView listViewStatsData;
    /**
     * Sum in kilometres of every row distance added by addToFinalList; it is reset to 0 when the
     * view is built and before each recompute.
     */
    public double totalDist = 0;
    /**
     * Range parts in Calendar terms, so months count from 0 (0 is January); the displayed strings
     * add one.
     */
    public int mYearStart, mMonthStart, mDayStart, mYearEnd, mMonthEnd, mDayEnd;
    private TextView textViewTotalDistance, textViewTrackerId;
    View convertView;
    LinearLayout layoutData;
    private ProgressDialog progressDialog;
    /**
     * cordinates holds a lat/log map for each kept point, parallel to mStatsModelArrayList;
     * dataStartEndDistance holds two maps per trip, its first point and then its last point, in
     * trip order.
     */
    ArrayList<HashMap<String, String>> cordinates, dataStartEndDistance;
    DatabaseHelper db;
    /**
     * Index into Constance.mDriverList, fixed when the view is built.
     */
    private int position;
    /**
     * Range as shown on the buttons, "M/d/yyyy" without zero padding; both the server request and
     * the PDF header use these strings.
     */
    private String start_date, end_date;
    private final int DATE_DIALOG_ID_START = 1, DATE_DIALOG_ID_END = 2;
    DatePickerDialog dialogStart, dialogEnd;
    boolean isStartDialogOpen = false, isEndDialogOpen = false;
    /**
     * Entry i is the milliseconds from kept point i to point i + 1, so this list has one entry
     * fewer than mStatsModelArrayList.
     */
    private ArrayList<Long> duration_diff = new ArrayList<Long>();
    private File root;
    private File attachment;
    private String fileName="Online Tracking.pdf";

    /**
     * Kept points in server order, each with "lat,long" coordinates and a shifted timestamp in
     * "MM/dd/yyyy h:mm:ss a" form.
     */
    public ArrayList<StatsModel> mStatsModelArrayList = new ArrayList<>();
    /**
     * One address per kept point at the same index as mStatsModelArrayList; points that are not
     * looked up keep a placeholder.
     */
    public ArrayList<AddressModel> mAddressModelArrayList = new ArrayList<>();
    /**
     * Report rows, one per trip, shown in the list and written to the PDF.
     */
    public ArrayList<TimeAndAddressModel> mTimeAndAddressModel = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A separate layout is used in landscape; both layouts must contain every view id that
        // initialization looks up.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            convertView = inflater.inflate(R.layout.stats_activity_landscape, container, false);
        } else {
            convertView = inflater.inflate(R.layout.fragment_layout_stats_report, container, false);
        }
        // GetCurrentDate overwrites these dates with today, so a new view always starts with a
        // range of today to today; only the distance reset has a lasting effect.
        mYearStart = 0;
        mYearEnd = 0;
        mMonthStart = 0;
        mMonthEnd = 0;
        mDayStart = 0;
        mDayEnd = 0;
        totalDist = 0;
        // The result lists are fields and outlive the view; when offline they are kept, so rows
        // from an earlier run of this fragment are shown again by initialization.
        if (UTILS.isNetworkAvailable(getActivity())) {
            mStatsModelArrayList.clear();
            mTimeAndAddressModel.clear();
        }
        // The date fields must be set before initialization, which writes them to the buttons and
        // from there into start_date and end_date.
        GetCurrentDate();
        initialization();
        return convertView;
    }

    /**
     * Sets both ends of the range to the device's current day in the default time zone.
     */
    private void GetCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        mYearStart = calendar.get(Calendar.YEAR);
        mMonthStart = calendar.get(Calendar.MONTH);
        mDayStart = calendar.get(Calendar.DAY_OF_MONTH);
        mYearEnd = calendar.get(Calendar.YEAR);
        mMonthEnd = calendar.get(Calendar.MONTH);
        mDayEnd = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Binds views and listeners, shows the stored range and fills the list from any rows already
     * in mTimeAndAddressModel. Constance.mDriverList must hold an entry at the selected position,
     * or the tracker name lookup throws.
     */
    private void initialization() {
        db = new DatabaseHelper(getActivity());
        position = Constance.selectedTrackerPosition;
        listViewStatsData = convertView.findViewById(R.id.listViewStatsData);
        layoutData = convertView.findViewById(R.id.layoutData);
        buttonStartDate = convertView.findViewById(R.id.buttonStartDate);
        buttonEndDate = convertView.findViewById(R.id.buttonEndDate);
        buttonStatsGo = convertView.findViewById(R.id.buttonStatsGo);
        buttonStatsMail = convertView.findViewById(R.id.buttonStatsMail);
        textViewTotalDistance = convertView.findViewById(R.id.textViewTotalDistance);
        textViewTrackerId = convertView.findViewById(R.id.textViewTrackerID);
        buttonStartDate.setOnClickListener(this);
        buttonEndDate.setOnClickListener(this);
        buttonStatsGo.setOnClickListener(this);
        buttonStatsMail.setOnClickListener(this);
        updateDisplayStart();
        updateDisplayEnd();
        mAdapter = new StatsAdapter(getActivity(), mTimeAndAddressModel);
        listViewStatsData.setAdapter(mAdapter);
        if (mTimeAndAddressModel.size() > 0) {
            layoutData.setVisibility(View.VISIBLE);
        } else {
            layoutData.setVisibility(View.GONE);
        }
        textViewTotalDistance.setText("Total Distance: " + String.format(Locale.US, "%.2f", totalDist) + "km");
        textViewTrackerId.setText(Constance.mDriverList.get(position).getName());
        // These lists are recreated each time the view is built; GetStats and
        // durationFilterBetweenTime fill them.
        dataStartEndDistance = new ArrayList<>();
        cordinates = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter = new StatsAdapter(getActivity(), mTimeAndAddressModel);
        listViewStatsData.setAdapter(mAdapter);
        if (mTimeAndAddressModel.size() > 0) {
            layoutData.setVisibility(View.VISIBLE);
        } else {
            layoutData.setVisibility(View.GONE);
        }
        textViewTotalDistance.setText("Total Distance: " + String.format(Locale.US, "%.2f", totalDist) + "km");
    }

    @Override
    public void onClick(View view) {
        // Mail needs both a connection and at least one report row; with no rows the button does
        // nothing and shows no message.
        switch (view.getId()) {
            case R.id.buttonStartDate:
                showDialog(DATE_DIALOG_ID_START);
                break;
            case R.id.buttonEndDate:
                showDialog(DATE_DIALOG_ID_END);
                break;
            case R.id.buttonStatsGo:
                CallAPI();
                break;
            case R.id.buttonStatsMail:
                if (UTILS.isNetworkAvailable(getActivity())) {
                    if (mTimeAndAddressModel.size() > 0) {
                        try {
                            GeneratePdf();
                        } catch (Exception ex) {
                            Log.e("Stats&&&&&&&&&&&&&&&&", "onclick+++++++++++");
                            ex.printStackTrace();
                        }
                    }
                } else {
                    UTILS.ShowToastNoDataAvailable(getActivity());
                }
                break;
        }
    }

    /**
     * Adds one to the month because Calendar months count from 0, without zero padding, then
     * copies the button text into start_date so the request and the PDF use exactly what the user
     * sees.
     */
    private void updateDisplayStart() {
        buttonStartDate.setText(new StringBuilder()
                .append(mMonthStart + 1).append("/")
                .append(mDayStart).append("/")
                .append(mYearStart));
        start_date = buttonStartDate.getText().toString();
    }

    private void updateDisplayEnd() {
        buttonEndDate.setText(new StringBuilder()
                .append(mMonthEnd + 1).append("/")
                .append(mDayEnd).append("/")
                .append(mYearEnd));
        end_date = buttonEndDate.getText().toString();
    }

    /**
     * Each call builds a new picker that cannot be dismissed by tapping outside and is seeded with
     * the stored values; Cancel leaves the stored date unchanged.
     */
    private void showDialog(int dialogId) {
        switch (dialogId) {
            case DATE_DIALOG_ID_START:
                dialogStart = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                mYearStart = year;
                                mMonthStart = month;
                                mDayStart = day;
                                // The Date(year, month, day) constructor reads the year as an
                                // offset from 1900, but both dates are built the same way, so
                                // before() still orders them correctly.
                                Date start_date = new Date(mYearStart, mMonthStart, mDayStart);
                                Date end_date = new Date(mYearEnd, mMonthEnd, mDayEnd);
                                // Moving the start past the end drags the end along with it, so
                                // the start is never later than the end.
                                if (end_date.before(start_date)) {
                                    mYearEnd = mYearStart;
                                    mMonthEnd = mMonthStart;
                                    mDayEnd = mDayStart;
                                    updateDisplayEnd();
                                }
                                isStartDialogOpen = false;
                                updateDisplayStart();
                            }
                        }, mYearStart, mMonthStart, mDayStart);
                dialogStart.updateDate(mYearStart, mMonthStart, mDayStart);
                dialogStart.setCancelable(false);
                dialogStart.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isStartDialogOpen = false;
                        dialog.dismiss();
                    }
                });
                dialogStart.show();
                isStartDialogOpen = true;
                break;

            case DATE_DIALOG_ID_END:
                dialogEnd = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // The start is captured before the end fields are overwritten, so
                                // the comparison uses the new end against the current start.
                                Date start_date = new Date(mYearStart, mMonthStart, mDayStart);
                                mYearEnd = year;
                                mMonthEnd = month;
                                mDayEnd = day;
                                Date end_date = new Date(mYearEnd, mMonthEnd, mDayEnd);
                                // An end chosen before the start snaps back to the start day
                                // instead of being rejected.
                                if (end_date.before(start_date)) {
                                    mYearEnd = mYearStart;
                                    mMonthEnd = mMonthStart;
                                    mDayEnd = mDayStart;
                                } else {
                                    mYearEnd = year;
                                    mMonthEnd = month;
                                    mDayEnd = day;
                                }
                                isEndDialogOpen = false;
                                updateDisplayEnd();
                            }
                        }, mYearEnd, mMonthEnd, mDayEnd);
                dialogEnd.updateDate(mYearEnd, mMonthEnd, mDayEnd);
                dialogEnd.setCancelable(false);
                dialogEnd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isEndDialogOpen = false;
                        dialog.dismiss();
                    }
                });
                dialogEnd.show();
                isEndDialogOpen = true;
                break;
        }
    }

    /**
     * Clears the previous points and addresses before the fetch; mTimeAndAddressModel keeps the
     * old rows until PreparationForGettingLatLong clears it.
     */
    private void CallAPI() {
        if (UTILS.isNetworkAvailable(getActivity())) {
            mStatsModelArrayList.clear();
            mAddressModelArrayList.clear();
            new GetStats(Constance.mDriverList.get(position).getServer(), Constance.mDriverList.get(position).getTrackinguname()).execute();
        } else {
            UTILS.showNetworkAlertDialog(getActivity());
        }
    }

    /**
     * First stage of the chain: it fetches and filters points off the UI thread, then hands over
     * to PreparationForGettingLatLong in onPostExecute.
     */
    class GetStats extends AsyncTask<String, String, String> {
        private String serverName, trackName;

        public GetStats(String serverName, String trackName) {
            this.serverName = serverName;
            this.trackName = trackName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled and is dismissed only at the end of the
            // chain, either when no points remain or after the addresses are resolved.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                // Both lists are cleared on the worker thread before parsing, so the endpoints of
                // the previous run never reach this run's address lookup.
                cordinates.clear();
                dataStartEndDistance.clear();
                Request request = new Request.Builder().url("http://" + serverName + "/webservices/csv_file_access_phone.php?trackinguname=" + trackName
                        + "&start_date=" + start_date + "&end_date=" + end_date).build();
                Log.d("\nurl", "http://" + serverName + "/webservices/csv_file_access_phone.php?trackinguname=" + trackName
                        + "&start_date=" + start_date + "&end_date=" + end_date);
                String result = client.newCall(request).execute().body().string();
                Log.d("Stats Response", "" + result);

                // The day-only parser reads the range and the date part of each point, and the
                // other parser reads the full point timestamp; the English locale lets AM/PM parse
                // whatever the device language is.
                SimpleDateFormat date_formater = new SimpleDateFormat("MM/dd/yyyy", java.util.Locale.ENGLISH);
                SimpleDateFormat date_time_formater = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", java.util.Locale.ENGLISH);

                Date start_date_d = date_formater.parse(start_date);
                Date end_date_d = date_formater.parse(end_date);
                JSONArray jsonArray = new JSONArray(result);
                // Each element is expected to be an array of latitude, longitude and a "date time
                // AM/PM" string; a malformed element throws into the catch below, which ends the
                // whole run.
                for (int i = 0; i < jsonArray.length(); i++) {
                    StatsModel statsModel = new StatsModel();
                    JSONArray jsonArray1 = jsonArray.getJSONArray(i);
                    String lat = jsonArray1.get(0).toString();
                    String longi = jsonArray1.get(1).toString();
                    String datetime = jsonArray1.get(2).toString();

                    HashMap<String, String> map = new HashMap<>();
                    map.put("lat", lat);
                    map.put("log", longi);

                    // Only the text before the first space is compared, so a point at any time on
                    // the start day counts as on or after it; end_date_d appears only in the log
                    // line below.
                    Date entityDatetime = date_formater.parse(datetime.split(" ")[0]);
                    if (entityDatetime.after(start_date_d) || entityDatetime.equals(start_date_d)) {
                        // only kept points, so that cordinates and mStatsModelArrayList share indices
                        cordinates.add(map);
                        Date date_convert = date_time_formater.parse(datetime);
                        // shift the server time by one hour, two during daylight saving time
                        if (TimeZone.getDefault().inDaylightTime(date_convert)) {
                            date_convert.setTime(date_convert.getTime() + 7200000);
                        } else {
                            date_convert.setTime(date_convert.getTime() + 3600000);
                        }
                        statsModel.setCoordinates(lat + "," + longi);
                        // The description is formatted with the one-digit "h" hour pattern;
                        // getDuration, addToFinalList and sameDate parse it with "hh", which also
                        // accepts one-digit hours.
                        statsModel.setDescription(date_time_formater.format(date_convert));
                        mStatsModelArrayList.add(statsModel);
                    } else {
                        Log.d("date's", "responce date ->" + entityDatetime.toString() + " start " + start_date_d.toString() + " end " + end_date_d.toString());
                    }
                }
            } catch (Exception ex) {
                Log.d("Exception ", ex.toString());
                // a reply cut short is no report
                mStatsModelArrayList.clear();
            }
            // The return value is unused; onPostExecute reads the shared lists instead.
            return null;
        }

        @Override
        protected void onPostExecute(String args) {
            PreparationForGettingLatLong();
        }
    }

    /**
     * Runs on the UI thread from GetStats.onPostExecute. With points, it fills duration_diff,
     * records trip endpoints and starts the address lookup; with none, it shows a toast, empties
     * the list and dismisses the progress dialog.
     */
    private void PreparationForGettingLatLong() {
        if (mStatsModelArrayList.size() > 0) {
            totalDist = 0;
            mTimeAndAddressModel.clear();
            duration_diff.clear();
            for (int i = 0; i < mStatsModelArrayList.size(); i++) {
                // Pairs each point with the next one: 9:00:00 AM followed by 9:06:00 AM gives
                // 360000 ms, which exceeds the 300000 ms limit and splits a trip.
                if (i < mStatsModelArrayList.size() - 1) {
                    String current_stat = mStatsModelArrayList.get(i).getDescription();
                    String next_stat = mStatsModelArrayList.get(i + 1).getDescription();
                    duration_diff.add(getDuration(current_stat, next_stat));
                }
            }

            // If this fails partway, dataStartEndDistance stays partly filled and the lookup still
            // runs on whatever it holds.
            try {
                durationFilterBetweenTime();
            } catch (Exception ex) {
                Log.e("GettingLatLong-post 2", "" + ex.toString());
            }
            new GettingLatLongAddress(dataStartEndDistance).execute("https://location-service.example/address/getAddress.php?");
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UTILS.ShowToastNoDataAvailable(getActivity());
                        mTimeAndAddressModel.clear();
                        mAdapter = new StatsAdapter(getActivity(), mTimeAndAddressModel);
                        listViewStatsData.setAdapter(mAdapter);
                        // The label without a value marks an empty result; totalDist keeps its old
                        // value.
                        textViewTotalDistance.setText("Total Distance: ");
                        if (mTimeAndAddressModel.size() > 0) {
                            layoutData.setVisibility(View.VISIBLE);
                        } else {
                            layoutData.setVisibility(View.GONE);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Second stage of the chain: it resolves addresses for the endpoints passed in, then builds
     * the report rows in onPostExecute.
     */
    class GettingLatLongAddress extends AsyncTask<String, String, String> {
        private List<NameValuePair> params;
        private JSONObject response;
        private String display_name;
        /**
         * The constructor replaces this initial list with its argument, which is the
         * dataStartEndDistance list itself.
         */
        private ArrayList<HashMap<String, String>> data = new ArrayList<>();

        public GettingLatLongAddress(ArrayList<HashMap<String, String>> data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {
            params = new ArrayList<>();
            // Rebuilt with one placeholder per kept point so that set(j) below can write by point
            // index; display_name is still null on a new task, so the placeholders carry no
            // address.
            mAddressModelArrayList.clear();
            mAddressModelArrayList = new ArrayList<>(mStatsModelArrayList.size());
            for (int i = 0; i < mStatsModelArrayList.size(); i++) {
                AddressModel addressModel = new AddressModel();
                addressModel.setDisplay_name(display_name);
                mAddressModelArrayList.add(addressModel);
            }
            try {
                // Each endpoint is compared with every kept point by exact string equality of both
                // values, so every kept point at that same position gets the address, not only the
                // endpoint itself.
                for (int i = 0; i < data.size(); i++) {
                    for (int j = 0; j < mStatsModelArrayList.size(); j++) {
                        if (data.get(i).get("lat").equals(cordinates.get(j).get("lat")) && data.get(i).get("log").equals(cordinates.get(j).get("log"))) {
                            // The request puts the "log" value under latitude and the "lat" value
                            // under longitude; params is cleared after each match, so each request
                            // carries one pair.
                            params.add(new BasicNameValuePair("latitude", data.get(i).get("log")));
                            params.add(new BasicNameValuePair("longitude", data.get(i).get("lat")));

                            try {
                                // The database is checked first; a web answer is stored with
                                // add_Address, so the same position met again later in the loop is
                                // served from the database.
                                Cursor c = db.get_Address(cordinates.get(j).get("lat"), cordinates.get(j).get("log"));
                                if (c.getCount() > 0) {
                                    display_name = c.getString(0);
                                    AddressModel addressModel = new AddressModel();
                                    addressModel.setDisplay_name(display_name);
                                    mAddressModelArrayList.set(j, addressModel);
                                } else {
                                    response = WebAPIRequest.makeJsonObjHttpRequest(url[0], "GET", params);
                                    try {
                                        // The address is read from the first object of the
                                        // "address" array; if that is missing, the exception is
                                        // logged and the placeholder at j stays.
                                        display_name = response.getJSONArray("address").getJSONObject(0).getString("address");
                                        db.add_Address(data.get(i).get("lat"), data.get(i).get("log"), display_name);
                                        AddressModel addressModel = new AddressModel();
                                        addressModel.setDisplay_name(display_name);
                                        mAddressModelArrayList.set(j, addressModel);
                                    } catch (Exception e) {
                                        Log.d("error dana error", e.toString());
                                    }
                                }
                                c.close();
                            } catch (Exception e) {
                                // An error for one point is logged, and the loop goes on with the
                                // next match.
                                Log.e("GettingLatLong", e.toString());
                            }
                            params.clear();
                        }
                    }
                }

            } catch (Exception e) {
                // Any other failure empties both lists, so addToFinalList adds nothing and the
                // report shows no rows.
                mAddressModelArrayList.clear();
                mStatsModelArrayList.clear();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Rows are rebuilt from scratch; durationFilter adds to totalDist, which
            // PreparationForGettingLatLong reset before this run.
            mTimeAndAddressModel.clear();
            try {
                durationFilter();
            } catch (Exception ex) {
                Log.e("GettingLatLong-post", "" + ex.toString());
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter = new StatsAdapter(getActivity(), mTimeAndAddressModel);
                        listViewStatsData.setAdapter(mAdapter);
                        textViewTotalDistance.setText("Total Distance: " + String.format(Locale.US, "%.2f", totalDist) + "km");
                        if (mTimeAndAddressModel.size() > 0) {
                            layoutData.setVisibility(View.VISIBLE);
                        } else {
                            layoutData.setVisibility(View.GONE);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
    }


    /**
     * Parses both timestamps and returns next minus current in milliseconds. If either fails to
     * parse, it returns 0, and a negative value from out-of-order points also never exceeds the
     * 300000 ms gap limit.
     */
    public long getDuration(String curr, String next) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);
        long diffMillis = 0;
        try {
            Date currentdate = sdf.parse(curr);
            Date nextDate = sdf.parse(next);
            diffMillis = nextDate.getTime() - currentdate.getTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return diffMillis;
    }

    /**
     * Each argument is "a,b", split at its last comma. The arccos term gives an angle in radians,
     * which becomes degrees, then 60 nautical miles per degree times 1.1515 gives statute miles
     * and times 1.609344 gives km, so an angle of 1 degree yields about 111.19 km.
     */
    public Double getDistance(String coordinates1, String coordinates2) {
        double lat1 = Double.parseDouble(coordinates1.substring(0, coordinates1.lastIndexOf(",")));
        double lon1 = Double.parseDouble(coordinates1.substring(coordinates1.lastIndexOf(",") + 1));
        double lat2 = Double.parseDouble(coordinates2.substring(0, coordinates2.lastIndexOf(",")));
        double lon2 = Double.parseDouble(coordinates2.substring(coordinates2.lastIndexOf(",") + 1));
        double dist = Math.acos(Math.sin(deg2rad(lon2)) * Math.sin(deg2rad(lon1)) + Math.cos(deg2rad(lon2)) * Math.cos(deg2rad(lon1))
                * Math.cos(deg2rad(lat2 - lat1)));
        // For two equal positions, rounding can push the arccos argument just above 1, which makes
        // acos return NaN; when Constance.isNaN accepts the result, the leg counts as 0 km.
        if (Constance.isNaN(dist))
            dist = 0;
        else
            dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        return (dist * 1.609344);
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double deg) {
        return (deg * 180 / Math.PI);
    }

    /**
     * Builds one report row for points start to end inclusive and adds its distance to totalDist.
     * mAddressModelArrayList must already hold an entry for every index of mStatsModelArrayList.
     */
    public void addToFinalList(int start, int end) {
        if (mStatsModelArrayList.size() > 0) {
            String start_date_time = mStatsModelArrayList.get(start).getDescription();
            String end_date_time = mStatsModelArrayList.get(end).getDescription();
            TimeAndAddressModel timeAndAddressModel = new TimeAndAddressModel();
            String start_address = mAddressModelArrayList.get(start).getDisplay_name();
            // If the previous row ended on the same calendar day this trip starts, the row
            // continues from it: it takes that row's end address and sums from start - 1 to bridge
            // the gap. For rows (0,1) then (2,4) on one day, the second row sums the legs 1→2, 2→3
            // and 3→4.
            if (mTimeAndAddressModel.size() > 0) {
                if (sameDate(mTimeAndAddressModel.get(mTimeAndAddressModel.size() - 1).getEnd_date_time(), start_date_time)) {
                    start_address = mTimeAndAddressModel.get(mTimeAndAddressModel.size() - 1).getEndAddress();
                } else {
                    start_address = mAddressModelArrayList.get(start).getDisplay_name();
                }
            }
            String end_address = mAddressModelArrayList.get(end).getDisplay_name();

            double distance = 0.0;
            int add = start;
            if (mTimeAndAddressModel.size() > 0) {
                if (sameDate(mTimeAndAddressModel.get(mTimeAndAddressModel.size() - 1).getEnd_date_time(), start_date_time)) {
                    add = start - 1;
                }
            }
            // Sums the leg distances between consecutive points; when start equals end and there
            // is no bridge, the loop is empty and the distance is 0.
            for (int i = add; i < end; i++) {
                String coordinates1 = mStatsModelArrayList.get(i).getCoordinates();
                String coordinates2 = mStatsModelArrayList.get(i + 1).getCoordinates();
                distance = distance + getDistance(coordinates1, coordinates2);
            }
            try {
                SimpleDateFormat date_time_formater = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);
                SimpleDateFormat date_time_formater_local = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", java.util.Locale.US);
                Date conv_start = date_time_formater.parse(start_date_time);
                Date conv_end = date_time_formater.parse(end_date_time);
                // Times are stored as "dd.MM.yyyy HH:mm:ss", the form sameDate expects from
                // getEnd_date_time. If parsing fails, the row is dropped and totalDist is left
                // unchanged.
                timeAndAddressModel.setDate_time(date_time_formater_local.format(conv_start));
                timeAndAddressModel.setAddress(start_address);
                timeAndAddressModel.setEnd_date_time(date_time_formater_local.format(conv_end));
                timeAndAddressModel.setEndAddress(end_address);
                totalDist = totalDist + distance;
                timeAndAddressModel.setDistance(String.format(Locale.US, "%.2f", distance));
                mTimeAndAddressModel.add(timeAndAddressModel);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Compares calendar days only: the first argument is in row form "dd.MM.yyyy HH:mm:ss" and the
     * second in point form "MM/dd/yyyy hh:mm:ss a". Both are reduced to "dd/MM/yyyy" strings, and
     * a parse failure returns false.
     */
    public boolean sameDate(String apiEndDate, String etEndDate) {
        boolean isSameDate = false;
        SimpleDateFormat date_time_formater_local = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);
        SimpleDateFormat date_time_formater_local_api = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", java.util.Locale.US);
        SimpleDateFormat date_formater = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date conv_api_end_date = date_time_formater_local_api.parse(apiEndDate);
            Date conv_et_end_date = date_time_formater_local.parse(etEndDate);
            isSameDate = date_formater.format(conv_api_end_date).equalsIgnoreCase(date_formater.format(conv_et_end_date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isSameDate;
    }

    /**
     * Cuts the points into trips at every gap over 300000 ms (five minutes) and adds a row per
     * trip. With gaps [60000, 400000, 30000, 30000] between five points, it calls
     * addToFinalList(0, 1) and then addToFinalList(2, 4).
     */
    public void durationFilter() {
        int needStart_date = 0, needEnd_date = 0;
        for (int i = 0; i < duration_diff.size(); i++) {
            if (duration_diff.get(i) > 300000) {
                needEnd_date = i;
                addToFinalList(needStart_date, needEnd_date);
                // the next gap may follow at once, so i + 1 is checked too
                needStart_date = i + 1;
            }
        }
        // needStart_date is at most the last index here, so the final trip is always added; on an
        // empty list, the size check in addToFinalList stops it.
        if (needStart_date <= mStatsModelArrayList.size()) {
            addToFinalList(needStart_date, mStatsModelArrayList.size() - 1);
        }
    }

    /**
     * Splits the points exactly as durationFilter does, but records each trip's first and last
     * point for the address lookup instead of building rows; both methods must use the same limit
     * so the resolved endpoints match the row boundaries.
     */
    public void durationFilterBetweenTime() {
        int needStart_date = 0, needEnd_date = 0;
        for (int i = 0; i < duration_diff.size(); i++) {
            if (duration_diff.get(i) > 300000) {
                needEnd_date = i;
                addToDataList(needStart_date, needEnd_date);
                Log.e("stat: duration filter 2", "start : " + needStart_date + " end: " + needEnd_date);
                needStart_date = i + 1;
            }
        }
        if (needStart_date <= mStatsModelArrayList.size()) {
            addToDataList(needStart_date, mStatsModelArrayList.size() - 1);
        }
    }

    /**
     * Adds two maps per trip, start then end, even when both are the same point; the values stay
     * strings so they can be compared with cordinates by equality.
     */
    public void addToDataList(int start, int end) {
        if (mStatsModelArrayList.size() > 0) {
            String coor = mStatsModelArrayList.get(start).getCoordinates();
            HashMap<String, String> map = new HashMap<>();
            map.put("lat", coor.split(",")[0]);
            map.put("log", coor.split(",")[1]);
            dataStartEndDistance.add(map);
            HashMap<String, String> map1 = new HashMap<>();
            coor = mStatsModelArrayList.get(end).getCoordinates();
            map1.put("lat", coor.split(",")[0]);
            map1.put("log", coor.split(",")[1]);
            dataStartEndDistance.add(map1);
        }
    }

    /**
     * Writes the report to the app's external files directory as the app name plus ".pdf",
     * replacing any earlier file, then opens the mail chooser with it. The document is closed
     * before the stream and before SendMail so the file is complete when it is attached.
     */
    private void GeneratePdf() {
        try {
            File pdfFolder = new File(getActivity().getExternalFilesDir(null) + "");
            File myFile = new File(pdfFolder, getString(R.string.app_name) + ".pdf");
            FileOutputStream output = new FileOutputStream(myFile);

            Document document = new Document();

            PdfWriter writer = PdfWriter.getInstance(document, output);
            HeaderFooter event = new HeaderFooter();
            // The art box has left 16, bottom 24, right 99 and top 818 in points; HeaderFooter
            // positions all its text from this box.
            writer.setBoxSize("art", new Rectangle(16, 24, 99, 818));
            writer.setPageEvent(event);
            document.open();
            // Called once right after open, so the range line appears only on the first page.
            event.onEndPageHeader(writer, document);
            createTable(document);
            document.close();
            output.close();

            Log.e("PDF", "Generated Successfully");
            SendMail();
        } catch (Exception ex) {
            Log.e("Stats&&&&&&&&&&&&&&&&", "GeneratePdf+++++++++++");
            ex.printStackTrace();
        }
    }

    /**
     * A five-column table with a header row, then one row per entry of mTimeAndAddressModel,
     * followed by the total. setHeaderRows(1) repeats the header on every page the table spans.
     */
    private void createTable(Document document) throws BadElementException {
        PdfPTable table = new PdfPTable(5);
        PdfPCell pdfPCell = new PdfPCell(new Phrase("Start Date"));
        pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(pdfPCell);
        pdfPCell = new PdfPCell(new Phrase("Start Address"));
        pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(pdfPCell);

        pdfPCell = new PdfPCell(new Phrase("End Date"));
        pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(pdfPCell);
        pdfPCell = new PdfPCell(new Phrase("End Address"));
        pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(pdfPCell);

        pdfPCell = new PdfPCell(new Phrase("Distance"));
        pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(pdfPCell);

        table.setHeaderRows(1);
        for (int i = 0; i < mTimeAndAddressModel.size(); i++) {
            table.addCell(mTimeAndAddressModel.get(i).getDate_time());
            table.addCell(mTimeAndAddressModel.get(i).getAddress());
            table.addCell(mTimeAndAddressModel.get(i).getEnd_date_time());
            table.addCell(mTimeAndAddressModel.get(i).getEndAddress());
            table.addCell(mTimeAndAddressModel.get(i).getDistance());
        }
        try {
            document.add(table);
            Paragraph paragraph = new Paragraph();
            // The total is printed with two decimals and no unit, the same format the row
            // distances use.
            paragraph.add(new Phrase("Total Distance: " + String.format(Locale.US, "%.2f", totalDist)));
            paragraph.setIndentationRight(52);
            paragraph.setAlignment(Element.ALIGN_RIGHT);
            document.add(paragraph);
        } catch (DocumentException e) {
            Log.e("Stats&&&&&&&&&&&&&&&&", "Create Table+++++++++++");
            e.printStackTrace();
        }
    }

    /**
     * Page event handler: onStartPage counts pages, and onEndPage stamps a header and "page n" on
     * each page.
     */
    class HeaderFooter extends PdfPageEventHelper {
        int pagenumber;
        Phrase[] header = new Phrase[2];

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            header[0] = new Phrase("Online Tracking Report");
        }

        /**
         * onChapter runs only for chapters, and createTable adds none, so pagenumber starts at 0
         * and the first page shows "page 1".
         */
        @Override
        public void onChapter(PdfWriter writer, Document document,
                              float paragraphPosition, Paragraph title) {
            header[1] = new Phrase(title.getContent());
            pagenumber = 1;
        }

        @Override
        public void onStartPage(PdfWriter writer, Document document) {
            pagenumber++;
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {

            Rectangle rect = writer.getBoxSize("art");
            // Even pages get header[0] right-aligned at the box's top right; odd pages get
            // header[1] left-aligned at its top left.
            switch (writer.getPageNumber() % 2) {
                case 0:
                    ColumnText.showTextAligned(writer.getDirectContent(),
                            Element.ALIGN_RIGHT, header[0],
                            rect.getRight(), rect.getTop(), 0);
                    break;
                case 1:
                    ColumnText.showTextAligned(writer.getDirectContent(),
                            Element.ALIGN_LEFT, header[1],
                            rect.getLeft(), rect.getTop(), 0);
                    break;
            }
            // The number is centred in the box, 18 points below its bottom: with the box set in
            // GeneratePdf, x = (16 + 99) / 2 = 57.5 and y = 24 - 18 = 6.
            ColumnText.showTextAligned(writer.getDirectContent(),
                    Element.ALIGN_CENTER, new Phrase(String.format("page %d", pagenumber)),
                    (rect.getLeft() + rect.getRight()) / 2, rect.getBottom() - 18, 0);
        }

        /**
         * Draws the title with the range strings, anchored at the art box's top right corner.
         */
        public void onEndPageHeader(PdfWriter writer, Document document) {
            Rectangle rect = writer.getBoxSize("art");
            ColumnText.showTextAligned(writer.getDirectContent(),
                    Element.ALIGN_TOP, new Phrase("Online Tracking " + " Start Date: "
                            + start_date + "  to End Date: " + end_date),
                    rect.getRight(), rect.getTop(), 0);
        }
    }

    /**
     * Shares the file through FileProvider under the given authority, which must match the
     * provider the app declares. The mailto selector limits the chooser to mail apps, while
     * ACTION_SEND carries the attachment.
     */
    private void SendMail() {
        try {
            root = getActivity().getExternalFilesDir(null);
            // The path must match the one GeneratePdf writes, same directory and the app name plus
            // ".pdf".
            attachment = new File(root, getString(R.string.app_name) + ".pdf");
            Uri path = FileProvider.getUriForFile(getContext(), "com.prinenix.onlinetracking.fileprovider", attachment);
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
            selectorIntent.setData(Uri.parse("mailto:"));

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Online Tracking Report");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            emailIntent.setSelector(selectorIntent);
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
            startActivity(emailIntent);
        } catch (Exception e) {
            // A failure is only logged, and the user gets no message.
            Log.d("email error", e.getLocalizedMessage());
        }
    }
}
