/*
 * Lets the user pick a date range for the selected tracker, downloads its recorded positions from
 * that tracker's server, splits them into trips wherever two consecutive points are more than
 * 300000 ms apart, and lists each trip's start and end time, addresses and distance with a running
 * total. The Go button runs CallAPI, then GetStats fills mStatsModelArrayList and cordinates in
 * the background, then PreparationForGettingLatLong computes the gaps and segment endpoints, then
 * GettingLatLongAddress resolves addresses from the local database or a web lookup, then
 * durationFilter builds the rows shown by StatsAdapter. All stages share the list fields of the
 * fragment, so each stage depends on the lists the previous one filled. The mail button renders
 * the rows into a PDF with iText and offers it through a share chooser.
 */
package com.Quarevex;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.prinenix.onlinetracking.TabFourActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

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

/**
 * Registers itself as the click listener for the four buttons, so every button press is routed
 * through onClick by view id.
 */
public class StatsReportFragment extends Fragment implements OnClickListener {

	View convertView;
	/**
	 * Month fields are zero-based, as Calendar and DatePicker use them; only the displayed text
	 * adds one.
	 */
	public int mYearStart, mMonthStart, mDayStart;
	public int mYearEnd, mMonthEnd, mDayEnd;
	TextView buttonStartDate, buttonEndDate;
	/**
	 * Sum of the per-row distances, added to by addToFinalList and reset to zero in onCreateView
	 * and PreparationForGettingLatLong before each rebuild.
	 */
	public double totalDist = 0;
	private final int DATE_DIALOG_ID_START = 1, DATE_DIALOG_ID_END = 2;
	private Button buttonStatsGo, buttonStatsMail;
	DatePickerDialog dialogStart, dialogEnd;
	LinearLayout layoutData;
	/**
	 * Set true right after a picker is shown and false on date set or Cancel;
	 * onConfigurationChanged reads them to reopen a picker that was up during rotation.
	 */
	boolean isStartDialogOpen = false, isEndDialogOpen = false;
	public StatsAdapter mAdapter;
	public ListView listViewStatsData;
	private TextView textViewTotalDistance, textViewTrackerId;
	private File attachment, root;
	/**
	 * Entry i holds the milliseconds from point i to point i + 1, so n points give n - 1 entries.
	 */
	private ArrayList<Long> duration_diff = new ArrayList<Long>();
	private String fileName = "Online Tracking.pdf";
	DatabaseHelper databaseHelper;
	/**
	 * Index into Constance.mDriverList, copied once in initialization and reused by every later
	 * request.
	 */
	private int position;
	/**
	 * Points returned by the server that fall on or after the start date, in response order.
	 */
	public ArrayList<StatsModel> mStatsModelArrayList = new ArrayList<StatsModel>();
	/**
	 * dataStartEndDistance holds two lat/log maps per trip (its first and last point); cordinates
	 * holds one map per point, kept parallel to mStatsModelArrayList.
	 */
	ArrayList<HashMap<String, String>> dataStartEndDistance, cordinates;
	/**
	 * Kept at the same length and index order as mStatsModelArrayList, so addToFinalList can look
	 * up the address of a point by its index.
	 */
	public ArrayList<AddressModel> mAddressModelArrayList = new ArrayList<AddressModel>();
	/**
	 * Rows shown in the list and written to the PDF.
	 */
	public ArrayList<TimeAndAddressModel> mTimeAndAddressModel = new ArrayList<TimeAndAddressModel>();
	private ProgressDialog progressDialog;
	/**
	 * Range text in month/day/year form without zero padding, read back from the date buttons;
	 * used in the request URL and the PDF header.
	 */
	private String start_date, end_date;

	@SuppressLint("CutPasteId")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is chosen per orientation here; onConfigurationChanged calls this method
		// again so a rotation swaps the layout in place.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			convertView = inflater.inflate(
					R.layout.stats_activity_landscape, container, false);

		}
		// portrait
		else {
			convertView = inflater.inflate(R.layout.fragment_layout_stats_report,
					container, false);
		}

		// Cleared so GetCurrentDate below sets both ends of the range to today on every inflation,
		// including after rotation.
		mYearStart = 0;
		mYearEnd = 0;
		mMonthStart = 0;
		mMonthEnd = 0;
		mDayStart = 0;
		mDayEnd = 0;
		totalDist = 0;

		// Results are cleared only when a network is reported, so earlier rows survive re-creation
		// only while offline.
		if (UTILS.isNetworkAvailable(getActivity())) {
			mStatsModelArrayList.clear();
			mTimeAndAddressModel.clear();

		}

		GetCurrentDate();
		initialization();

		return convertView;

	}

	/**
	 * Get Current Date
	 */
	private void GetCurrentDate() {

		final Calendar c = Calendar.getInstance();

		mYearStart = c.get(Calendar.YEAR);
		mMonthStart = c.get(Calendar.MONTH);
		mDayStart = c.get(Calendar.DAY_OF_MONTH);

		mYearEnd = c.get(Calendar.YEAR);
		mMonthEnd = c.get(Calendar.MONTH);
		mDayEnd = c.get(Calendar.DAY_OF_MONTH);

	}

	/**
	 * Initialization
	 */
	private void initialization() {

		databaseHelper = new DatabaseHelper(getActivity());
		// The selected tracker is read once here; a later change of
		// Constance.selectedTrackerPosition has no effect until the view is built again.
		position = Constance.selectedTrackerPosition;

		listViewStatsData = convertView
				.findViewById(R.id.listViewStatsData);
		layoutData = convertView.findViewById(R.id.layoutData);
		buttonStartDate = convertView
				.findViewById(R.id.buttonStartDate);
		buttonEndDate = convertView.findViewById(R.id.buttonEndDate);
		buttonStatsGo = convertView.findViewById(R.id.buttonStatsGo);
		buttonStatsMail = convertView
				.findViewById(R.id.buttonStatsMail);
		textViewTotalDistance = convertView
				.findViewById(R.id.textViewTotalDistance);
		textViewTrackerId = convertView
				.findViewById(R.id.textViewTrackerID);

		buttonStartDate.setOnClickListener(this);
		buttonEndDate.setOnClickListener(this);
		buttonStatsGo.setOnClickListener(this);
		buttonStatsMail.setOnClickListener(this);

		updateDisplayStart();
		updateDisplayEnd();

		// The adapter wraps the field list itself, so rows kept from before are shown again at
		// once.
		mAdapter = new StatsAdapter(getActivity(), mTimeAndAddressModel);
		listViewStatsData.setAdapter(mAdapter);

		if (mTimeAndAddressModel.size() > 0) {
			layoutData.setVisibility(View.VISIBLE);
		} else {
			layoutData.setVisibility(View.GONE);
		}

		textViewTotalDistance.setText("Total Distance: "
				+ String.format(Locale.US, "%.2f", totalDist) + "km");

		// Requires Constance.mDriverList to have an entry at position, otherwise get throws here.
		textViewTrackerId.setText(Constance.mDriverList
				.get(position).getName());


		// Fresh lists for this view; GetStats clears and refills them on each request.
		dataStartEndDistance = new ArrayList<HashMap<String, String>>();
		cordinates = new ArrayList<HashMap<String, String>>();

	}

	/*
	 * This method called when orientation is changed
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The existing root view is emptied and refilled with a new inflation, and initialization
		// rebinds every view field to the new children.
		ViewGroup parent = (ViewGroup) getView();
		parent.removeAllViewsInLayout();
		convertView = this.onCreateView(getActivity().getLayoutInflater(),
				parent, null);// Create and inflate your view based on Orientation
		parent.addView(convertView);
		// showDialog builds a new picker from the current date fields and sets the open flag
		// again.
		if (isStartDialogOpen) {
			dialogStart.dismiss();
			showDialog(DATE_DIALOG_ID_START);
		}
		if (isEndDialogOpen) {
			dialogEnd.dismiss();
			showDialog(DATE_DIALOG_ID_END);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the adapter and total text from the fields, so the screen shows the latest
		// results after returning to the fragment.
		mAdapter = new StatsAdapter(getActivity(), mTimeAndAddressModel);
		listViewStatsData.setAdapter(mAdapter);

		if (mTimeAndAddressModel.size() > 0) {
			layoutData.setVisibility(View.VISIBLE);
		} else {
			layoutData.setVisibility(View.GONE);
		}

		textViewTotalDistance.setText("Total Distance: "
				+ String.format(Locale.US, "%.2f", totalDist) + "km");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.buttonStartDate :
				showDialog(DATE_DIALOG_ID_START);

				break;
			case R.id.buttonEndDate :
				showDialog(DATE_DIALOG_ID_END);
				break;

			case R.id.buttonStatsGo :
				CallAPI();
				break;

			case R.id.buttonStatsMail :
				// With a network but no rows nothing happens; only the offline case shows a toast.
				if (UTILS.isNetworkAvailable(getActivity())) {
					if (mTimeAndAddressModel.size() > 0) {
						try {
							// Failures in PDF generation are caught inside GeneratePdf; this catch
							// only sees errors thrown before its own try.
							GeneratePdf();
						} catch (Exception e) {
							Log.e("Stats&&&&&&&&&&&&&&&&", "onclick+++++++++++");
							e.printStackTrace();
						}
					}
				} else {

					UTILS.ShowToastNoDataAvailable(getActivity());

				}

				break;

		}

	}

	/**
	 * Update Dates
	 */
	private void updateDisplayStart() {

		// Month plus one gives the calendar month; for example month 2, day 7 and year Y display
		// as 3/7/Y.
		buttonStartDate.setText(new StringBuilder()
				.append(mMonthStart + 1).append("/").append(mDayStart).append("/")
				.append(mYearStart));
		// The text is read back so start_date always matches what the button shows.
		start_date = buttonStartDate.getText().toString();
	}

	private void updateDisplayEnd() {

		buttonEndDate.setText(new StringBuilder().append(mMonthEnd + 1).append("/")
				.append(mDayEnd).append("/").append(mYearEnd));
		end_date = buttonEndDate.getText().toString();

	}

	/**
	 * Date Picker Dialog Click Listener
	 */
	private void showDialog(int id) {

		switch (id) {

		case DATE_DIALOG_ID_START : {

			dialogStart = new DatePickerDialog(getActivity(),
					new OnDateSetListener() {

						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

							mYearStart = year;
							mMonthStart = monthOfYear;
							mDayStart = dayOfMonth;

							// The deprecated Date constructor offsets the year by 1900, but both
							// dates get the same offset, so before() still orders them correctly.
							Date dateStart = new Date(mYearStart, mMonthStart,
									mDayStart);

							Date dateEnd = new Date(mYearEnd, mMonthEnd,
									mDayEnd);

							// When the new start falls after the current end, the end is moved to
							// the start so the range is never inverted.
							boolean isSmaller = dateEnd.before(dateStart);
							if (isSmaller) {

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
			// Without a cancel on back or outside touch, the picker closes only through a date set
			// or Cancel, both of which clear isStartDialogOpen.
			dialogStart.setCancelable(false);
			dialogStart.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							isStartDialogOpen = false;
							dialog.dismiss();
						}
					});
			dialogStart.show();

			isStartDialogOpen = true;
			break;
		}

		case DATE_DIALOG_ID_END : {

			dialogEnd = new DatePickerDialog(getActivity(),
					new OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

							// The start date is built before the end fields change, so the
							// comparison uses the range start as it stands.
							Date dateStart = new Date(mYearStart, mMonthStart,
									mDayStart);

							mYearEnd = year;
							mMonthEnd = monthOfYear;
							mDayEnd = dayOfMonth;
							Date dateEnd = new Date(mYearEnd, mMonthEnd,
									mDayEnd);

							// A chosen end earlier than the start is replaced by the start date;
							// otherwise the chosen values are kept.
							boolean isSmaller = dateEnd.before(dateStart);
							if (isSmaller) {

								mYearEnd = mYearStart;
								mMonthEnd = mMonthStart;
								mDayEnd = mDayStart;
							} else {

								mYearEnd = year;
								mMonthEnd = monthOfYear;
								mDayEnd = dayOfMonth;
							}

							isEndDialogOpen = false;
							updateDisplayEnd();

						}
					}, mYearEnd, mMonthEnd, mDayEnd);
			dialogEnd.updateDate(mYearEnd, mMonthEnd, mDayEnd);
			dialogEnd.setCancelable(false);
			dialogEnd.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {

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
	}

	/**
	 * Call Server and Get Data
	 */
	private void CallAPI() {

		if (UTILS.isNetworkAvailable(getActivity())) {

			// Points and addresses are cleared before the request; the shown rows stay until
			// PreparationForGettingLatLong or GettingLatLongAddress replaces them.
			mStatsModelArrayList.clear();
			mAddressModelArrayList.clear();
			new GetStats(Constance.mDriverList.get(position).getServer(),
					Constance.mDriverList
							.get(position).getTrackinguname()).execute();

		} else {

			UTILS.showNetworkAlertDialog(getActivity());

		}

	}

	/**
	 * Runs from GetStats.onPostExecute on the UI thread once the point list is filled.
	 */
	private void PreparationForGettingLatLong() {

		if (mStatsModelArrayList.size() > 0) {
			totalDist = 0;
			mTimeAndAddressModel.clear();
			duration_diff.clear();
			String description;
			String next_description;
			for (int i = 0; i < mStatsModelArrayList.size(); i++) {

				// Pairs each point with the next one; for example descriptions 10:00:00, 10:02:00
				// and 10:20:00 give gaps of 120000 and 1080000 ms.
				if (i < mStatsModelArrayList.size() - 1) {

					description = mStatsModelArrayList.get(i)
							.getDescription();
					next_description = mStatsModelArrayList.get(i + 1)
							.getDescription();

					duration_diff.add(getDuration(description,
							next_description));

				}

			}

			try {
				// An error here is only logged, so the address task below still starts with
				// whatever endpoints were collected.
				durationFilterBetweenTime();
			} catch (Exception e) {

				Log.e("GettingLatLong-post 2", ""+e.toString());

			}

			// Only the trip endpoints in dataStartEndDistance are sent for address lookup, not
			// every point.
			new GettingLatLongAddress(dataStartEndDistance)
					.execute("https://address-lookup.example/address/getAddress.php?");

		} else {

			// No points were returned: rows, total text and the list layout are cleared and the
			// progress dialog started in GetStats is closed here, as no address task will run.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						UTILS.ShowToastNoDataAvailable(getActivity());
						mTimeAndAddressModel.clear();
						mAdapter = new StatsAdapter(getActivity(),
								mTimeAndAddressModel);
						listViewStatsData.setAdapter(mAdapter);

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
	 * Async task for getting the tracking data from the server
	 * 
	 */
	class GetStats extends AsyncTask<String, String, String> {

		/**
		 * Tracker server host and tracking user name, fixed when the task is built.
		 */
		private String serverName, trackName;

		public GetStats(String pServerName, String pDeviceName) {

			serverName = pServerName;
			trackName = pDeviceName;

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// The dialog stays up across both tasks; it is dismissed in
			// PreparationForGettingLatLong when there are no points, or at the end of
			// GettingLatLongAddress.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getActivity().getResources()
					.getString(R.string.loading));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... arg0) {

			try {

				OkHttpClient client = new OkHttpClient();
				// Both lists are emptied on the background thread before the response is parsed.
				cordinates.clear();
				dataStartEndDistance.clear();
				final Request request = new Request.Builder().url(
						"http://" + serverName + "/webservices/"
								+ "csv_file_access_phone.php?trackinguname="
								+ trackName + "&start_date=" + start_date
								+ "&end_date=" + end_date).build();

				Log.d("\nurl", "http://" + serverName + "/webservices/"
						+ "csv_file_access_phone.php?trackinguname="
						+ trackName + "&start_date=" + start_date
						+ "&end_date=" + end_date);
				// Blocking call, allowed here because doInBackground runs off the main thread.
				Response response = client.newCall(request).execute();

				String responseString = response.body().string();
				Log.d("Stats Response", "" + responseString);
				String _coordinates, _time;
				StatsModel sModel;
				HashMap<String, String> map;
				SimpleDateFormat sdfEnglish = new SimpleDateFormat(
						"MM/dd/yyyy", Locale.ENGLISH);
				SimpleDateFormat dateFormatFinal = new SimpleDateFormat(
						"MM/dd/yyyy h:mm:ss a", Locale.ENGLISH);
				Date dateStart = sdfEnglish.parse(start_date);
				Date dateEnd = sdfEnglish.parse(end_date);
				Date responseDate, timEnd;
				// The response must be a JSON array of arrays, each with latitude, longitude and a
				// time in the form MM/dd/yyyy h:mm:ss a at indexes 0, 1 and 2.
				JSONArray mainArray = new JSONArray(responseString);
				JSONArray subArray = null;

				for (int i = 0; i < mainArray.length(); i++) {

					sModel = new StatsModel();
					subArray = mainArray.getJSONArray(i);
					_coordinates = subArray.get(0).toString() + ","
							+ subArray.get(1).toString();

					_time = subArray.get(2).toString();
					map = new HashMap<String, String>();
					map.put("lat", subArray.get(0).toString());
					map.put("log", subArray.get(1).toString());

					// Only the date part of the time is compared, and only against the start date;
					// points dated before it are logged and skipped.
					responseDate = sdfEnglish.parse(_time.split(" ")[0]);
					if (responseDate.after(dateStart)
							|| responseDate.equals(dateStart)) {

						timEnd = dateFormatFinal.parse(_time);
						// The time is moved forward by 7200000 ms when the default time zone is in
						// daylight time at that instant, else by 3600000 ms; for example 9:15:00
						// AM becomes 11:15:00 AM or 10:15:00 AM.
						if (TimeZone.getDefault().inDaylightTime(timEnd)) {
							timEnd.setTime(timEnd.getTime() + 7200000);
						} else {

							timEnd.setTime(timEnd.getTime() + 3600000);

						}

						sModel.setCoordinates(_coordinates);

						// The shifted time is stored in the same pattern, which getDuration and
						// addToFinalList parse back.
						sModel.setDescription(dateFormatFinal.format(timEnd));
						mStatsModelArrayList.add(sModel);
						// Added only together with the point, which keeps cordinates index-aligned
						// with mStatsModelArrayList.
						cordinates.add(map);

					}else {
						Log.d("date's", "responce date ->" +
								responseDate.toString() + " start "
								+ dateStart.toString() + " end " + dateEnd.toString());
					}

				}

			} catch (Exception e) {
				// Any network, JSON or parse error ends the loop; points added before it are kept
				// and onPostExecute still runs.
				Log.d("Exception ", "" + e.toString());

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			PreparationForGettingLatLong();

		}
	}

	/**
	 * Get duration between two dates in milliseconds
	 * 
	 * @param date_time_start
	 * @param date_time_end
	 */
	public long getDuration(String date_time_start, String date_time_end) {

		// The hh pattern also parses the single-digit hours written with h in GetStats.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MM/dd/yyyy hh:mm:ss a", Locale.US);
		long diff = 0;
		try {
			Date d1 = dateFormat.parse(date_time_start);
			Date d2 = dateFormat.parse(date_time_end);

			// Returns end minus start in milliseconds, or 0 when either string fails to parse; for
			// 10:02:00 AM and 10:20:00 AM on the same day it returns 1080000.
			diff = d2.getTime() - d1.getTime();
			long diffSeconds = diff / 1000 % 60;
			long diffMinutesin = diff / (60 * 1000) % 60;
			long diffHours = diff / (60 * 60 * 1000) % 24;
			long diffDays = diff / (24 * 60 * 60 * 1000);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return diff;
	}

	/**
	 * Get distance between two coordinate
	 * 
	 * @param prev_coordinate
	 * @param current_coordinate
	 * @return
	 */
	public Double getDistance(String prev_coordinate, String current_coordinate) {

		Double lat1, lon1, lat2, lon2;

		// Each string is split at its last comma into two numbers, as built in GetStats from
		// indexes 0 and 1.
		lat1 = Double.parseDouble(prev_coordinate.substring(0,
				prev_coordinate.lastIndexOf(",")));
		lon1 = Double.parseDouble(prev_coordinate.substring(prev_coordinate
				.lastIndexOf(",") + 1));
		lat2 = Double.parseDouble(current_coordinate.substring(0,
				current_coordinate.lastIndexOf(",")));
		lon2 = Double.parseDouble(current_coordinate.substring(current_coordinate
				.lastIndexOf(",") + 1));

		double theta = lat2 - lat1;

		// Spherical law of cosines using the sines and cosines of the second components and theta
		// from the first components.
		double dist = Math.sin(deg2rad(lon2)) * Math.sin(deg2rad(lon1))
				+ Math.cos(deg2rad(lon2)) * Math.cos(deg2rad(lon1))
				* Math.cos(deg2rad(theta));

		dist = Math.acos(dist);
		// acos yields NaN when rounding pushes its argument past 1, as can happen for identical
		// points; that case counts as zero distance.
		dist = Constance.isNaN(dist) ? 0 : dist;
		dist = rad2deg(dist);
		// The arc in degrees is scaled by 60, 1.1515 and 1.609344; callers show the result with a
		// km suffix.
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344;

		return dist;

	}

	/**
	 * Duration Filter between time
	 */
	public void durationFilterBetweenTime() {

		int start_value = 0;

		// A gap over 300000 ms at index i ends a trip at point i, and the next trip starts at
		// point i + 1.
		for (int i = 0; i < duration_diff.size(); i++) {
			if (duration_diff.get(i) > 300000) {

				addToDataList(start_value, i);
				Log.e("stat: duration filter 2", "start : " + start_value
						+ " end: " + i);

				// the next gap may follow at once, so i + 1 is checked too
				start_value = i + 1;

			}
		}

		// start_value is at most the list size here, so this always runs; for an empty list
		// addToDataList adds nothing because of its own size check.
		if (start_value <= mStatsModelArrayList.size()) {

			addToDataList(start_value, mStatsModelArrayList.size() - 1);

		}
	}

	/**
	 * Add list between particular index
	 * 
	 * @param start_value
	 * @param stop_value
	 */
	public void addToDataList(int start_value, int stop_value) {

		// Appends the start point and then the end point of one trip, so trip k sits at indexes 2k
		// and 2k + 1; a one-point trip adds the same coordinates twice.
		if (mStatsModelArrayList.size() > 0) {

			String startCordinates = mStatsModelArrayList.get(start_value)
					.getCoordinates();
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("lat", startCordinates.split(",")[0]);
			map.put("log", startCordinates.split(",")[1]);
			dataStartEndDistance.add(map);
			
			HashMap<String, String> map2 = new HashMap<String, String>();
			String endCordinates = mStatsModelArrayList.get(stop_value)
					.getCoordinates();
			map2.put("lat", endCordinates.split(",")[0]);
			map2.put("log", endCordinates.split(",")[1]);
			dataStartEndDistance.add(map2);
		}

	}

	/**
	 * Filter for getting actual start date and end date
	 */
	public void durationFilter() {

		// Splits the points exactly as durationFilterBetweenTime does, so the rows match the
		// endpoints whose addresses were looked up.
		int start_value = 0;

		for (int i = 0; i < duration_diff.size(); i++) {

			if (duration_diff.get(i) > 300000) {

				addToFinalList(start_value, i);

				// the next gap may follow at once, so i + 1 is checked too
				start_value = i + 1;

			}

		}

		if (start_value <= mStatsModelArrayList.size()) {

			addToFinalList(start_value, mStatsModelArrayList.size() - 1);

		}

	}

	/**
	 * Add list between particular index to final list
	 * 
	 * @param start_value
	 * @param stop_value
	 */
	public void addToFinalList(int start_value, int stop_value) {

		// Needs mAddressModelArrayList to be at least as long as mStatsModelArrayList, which
		// GettingLatLongAddress ensures by filling it with placeholders first.
		if (mStatsModelArrayList.size() > 0) {

			String start_date_time = mStatsModelArrayList.get(start_value)
					.getDescription();
			String end_date_time = mStatsModelArrayList.get(stop_value)
					.getDescription();
			String address = "";

			TimeAndAddressModel timeAndAddressModel = new TimeAndAddressModel();
			// Placeholder entries carry the task's display_name as it was before any lookup, so an
			// unresolved point has no address text.
			address = mAddressModelArrayList.get(start_value)
					.getDisplay_name();

			if (mTimeAndAddressModel.size() > 0) {
				// When the previous row ended on the same calendar day this trip starts, the
				// previous end address becomes this row's start address.
				if (sameDate(
						mTimeAndAddressModel.get(mTimeAndAddressModel.size() - 1)
								.getEnd_date_time(),
						start_date_time)) {

					address = mTimeAndAddressModel
							.get(mTimeAndAddressModel.size() - 1)
							.getEndAddress();

				} else {

					address = mAddressModelArrayList.get(start_value)
							.getDisplay_name();

				}
			}

			String end_address = mAddressModelArrayList.get(stop_value)
					.getDisplay_name();
			double distance = 0;

			int start_address = start_value;
			if (mTimeAndAddressModel.size() > 0) {

				if (sameDate(
						mTimeAndAddressModel.get(mTimeAndAddressModel.size() - 1)
								.getEnd_date_time(),
						start_date_time)) {

					// On the same day the sum also starts one point earlier, so the distance
					// between the end of the previous trip and the start of this one is counted in
					// this row.
					start_address = start_address - 1;

				}
			}

			// Adds up the legs from point to point; for trips 0..1 and 2..4 on one day the second
			// row sums legs 1-2, 2-3 and 3-4.
			for (int i = start_address; i < stop_value; i++) {

				distance = distance
						+ getDistance(mStatsModelArrayList.get(i)
								.getCoordinates(), mStatsModelArrayList
								.get(i + 1).getCoordinates());

			}

			try {

				SimpleDateFormat df_start = new SimpleDateFormat(
						"MM/dd/yyyy hh:mm:ss a", Locale.US);
				SimpleDateFormat df_end = new SimpleDateFormat(
						"dd.MM.yyyy HH:mm:ss", Locale.US);
				// A parse failure skips the row, and its distance is then not added to totalDist
				// either.
				Date date_start = df_start.parse(start_date_time);
				Date date_end = df_start.parse(end_date_time);

				// Times are stored for display in day.month.year 24-hour form, the form sameDate
				// expects for its first argument.
				timeAndAddressModel.setDate_time(df_end.format(date_start));
				timeAndAddressModel.setAddress(address);
				timeAndAddressModel.setEnd_date_time(df_end.format(date_end));
				timeAndAddressModel.setEndAddress(end_address);
				totalDist = totalDist + distance;
				timeAndAddressModel.setDistance(String.format(Locale.US, "%.2f",
						distance));
				mTimeAndAddressModel.add(timeAndAddressModel);

			} catch (Exception e) {
				e.printStackTrace();
			}
		

		
		}

	}

	/**
	 * Check for same date
	 * 
	 * @param date_time_start
	 * @param date_time_end
	 * @return
	 */
	public boolean sameDate(String date_time_start, String date_time_end) {

		// The first argument must be in the stored row form and the second in the point
		// description form; both are reduced to day/month/year and compared, and a parse failure
		// returns false.
		SimpleDateFormat df_start = new SimpleDateFormat(
				"MM/dd/yyyy hh:mm:ss a", Locale.US);
		SimpleDateFormat df_server = new SimpleDateFormat(
				"dd.MM.yyyy HH:mm:ss", Locale.US);
		SimpleDateFormat df_date_check = new SimpleDateFormat("dd/MM/yyyy");
		boolean sameDate = false;
		try {

			Date date_start = df_server.parse(date_time_start);
			Date date_end = df_start.parse(date_time_end);
			String first_date = df_date_check.format(date_start);
			String second_date = df_date_check.format(date_end);

			sameDate = first_date.equalsIgnoreCase(second_date);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return sameDate;

	}

	/**
	 * Async task for getting the addresses of the coordinates
	 * 
	 */
	class GettingLatLongAddress extends AsyncTask<String, String, String> {
		/**
		 * Holds the last resolved address; it also seeds the placeholder entries, so a task starts
		 * with no address text in them.
		 */
		private JSONObject json;
		private List<NameValuePair> params;
		private String display_name;
		private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		public GettingLatLongAddress(
				ArrayList<HashMap<String, String>> dataStartEndDistance) {

			// Keeps the list passed in rather than a copy, so it reads the same endpoint maps
			// PreparationForGettingLatLong filled.
			data = dataStartEndDistance;

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... args) {

			params = new ArrayList<NameValuePair>();

			// Rebuilds the address list with one placeholder per point so later set calls by index
			// succeed.
			mAddressModelArrayList.clear();
			mAddressModelArrayList = new ArrayList<AddressModel>(
					mStatsModelArrayList.size());
			AddressModel addressModel;
			for (int i = 0; i < mStatsModelArrayList.size(); i++) {
				addressModel = new AddressModel();
				addressModel.setDisplay_name(display_name);
				mAddressModelArrayList.add(addressModel);
			}

			try {

				for (int i = 0; i < data.size(); i++) {

					// Every point whose coordinate strings equal the endpoint gets the address, so
					// repeated positions in a track all share it.
					for (int j = 0; j < mStatsModelArrayList.size(); j++) {
						if (data.get(i).get("lat").equals(cordinates.get(j).get("lat")) && 
								data.get(i).get("log").equals(cordinates.get(j).get("log"))) {

							// latitude
							params.add(new BasicNameValuePair("latitude", data.get(i).get("log")));
							// longitude
							params.add(new BasicNameValuePair("longitude", data.get(i).get("lat")));

							try {
								// The local database is checked first; only on no row is the web
								// lookup made, and its result is stored with add_Address for later
								// runs.
								Cursor address_cursor = databaseHelper.get_Address(cordinates.get(j).get("lat"), cordinates.get(j).get("log"));
								if (address_cursor.getCount() > 0) {

									display_name = address_cursor.getString(0);

									AddressModel addressModel2 = new AddressModel();
									addressModel2.setDisplay_name(display_name);

									mAddressModelArrayList.set(j, addressModel2);

								} else {

									// getting JSON Object
									json = WebAPIRequest.makeJsonObjHttpRequest(args[0],
											"GET", params);

									try {
										JSONArray addressArray = json.getJSONArray("address");
										display_name = addressArray.getJSONObject(0).getString("address");
										databaseHelper.add_Address(data.get(i).get("lat"), data.get(i).get("log"), display_name);
										AddressModel addressModel2 = new AddressModel();
										addressModel2.setDisplay_name(display_name);

										mAddressModelArrayList.set(j, addressModel2);
									} catch (Exception e) {
										Log.d("error address error", e.toString());
									}
								}
								address_cursor.close();
							} catch (Exception e) {
								Log.e("GettingLatLong", e.toString());
							}

							// Cleared so the next request carries only its own coordinate pair.
							params.clear();

						}
					}

				}

			} catch (Exception e) {

				// On an outer failure both lists are emptied, so durationFilter then builds no
				// rows.
				mAddressModelArrayList.clear();
				mStatsModelArrayList.clear();
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String args) {

			// Rows are rebuilt from scratch; totalDist was already reset in
			// PreparationForGettingLatLong, so it ends as the sum of the new rows.
			mTimeAndAddressModel.clear();
			
			try {
				durationFilter();
			} catch (Exception e) {
				Log.e("GettingLatLong-post", ""+e.toString());
			}

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						mAdapter = new StatsAdapter(getActivity(),
								mTimeAndAddressModel);
						listViewStatsData.setAdapter(mAdapter);

						textViewTotalDistance.setText("Total Distance: "
								+ String.format(Locale.US, "%.2f",
										totalDist) + "km");
						if (mTimeAndAddressModel.size() > 0) {
							layoutData.setVisibility(View.VISIBLE);
						} else {
							layoutData.setVisibility(View.GONE);
						}

						// Closes the dialog opened in GetStats.onPreExecute, ending the request
						// flow.
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

					}
				});
			}
		}
	}

	/**
	 * Generate Pdf
	 */
	private void GeneratePdf() {

		try {

			// Create path where we will
			// place our PDF file:
			String mPath = getActivity().getExternalFilesDir(null)
					+ "";
			// The file name must match the one SendMail rebuilds, since the attachment is found by
			// path, not passed along.
			File file = new File(mPath, getString(R.string.app_name)
					+ ".pdf");

			FileOutputStream fOut = new FileOutputStream(file);
			// Create object of the Document class
			Document mDocument = new Document();

			// Create object of PdfWriter class
			PdfWriter writer = PdfWriter.getInstance(mDocument, fOut);
			// Header
			HeaderFooter header = new HeaderFooter();
			// The art box must be set before pages end, because HeaderFooter.onEndPage reads it to
			// place the header and page number.
			writer.setBoxSize("art", new Rectangle(16, 24, 99,
					818));
			writer.setPageEvent(header);
			// Open the document
			mDocument.open();
			// Called by hand once after open, so the date range text is drawn only on the first
			// page.
			header.onEndPageHeader(writer, mDocument);
			// Call method createTable() that we
			// have created below:
			createTable(mDocument);

			// Close document and outputStream
			mDocument.close();
			fOut.close();

			Log.e("PDF", "Generated Successfully");
			// Reached only when the PDF was written and closed without error; any failure is
			// logged and no mail is offered.
			SendMail();
		} catch (Exception e) {
			Log.e("Stats&&&&&&&&&&&&&&&&", "GeneratePdf+++++++++++");
			e.printStackTrace();
		}
	}

	/**
	 * Method for creating our table
	 * 
	 * @param document
	 *            object of the class Document
	 * @throws BadElementException
	 */
	private void createTable(Document document) throws BadElementException {

		// Create object of PdfPTable class
		// with argument 5 (number of columns)
		// Means 5 columns in the table:
		PdfPTable mTable = new PdfPTable(5);

		// Create first Cell Object
		PdfPCell startDate = new PdfPCell(new Phrase("Start Date"));
		// Set HorizontalAlignment to Center
		startDate.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Add this cell to Table object
		mTable.addCell(startDate);

		// Create Second cell Object
		PdfPCell startAddress = new PdfPCell(new Phrase("Start Address"));
		// Set HorizontalAlignment to Center
		startAddress.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Header cells are added in the same column order as the data cells added per row below.
		mTable.addCell(startAddress);

		// Create Third cell Object
		PdfPCell endDate = new PdfPCell(new Phrase("End Date"));
		// Set HorizontalAlignment to Center
		endDate.setHorizontalAlignment(Element.ALIGN_CENTER);
		mTable.addCell(endDate);

		// Create fourth cell Object
		PdfPCell endAddress = new PdfPCell(new Phrase("End Address"));
		// Set HorizontalAlignment to Center
		endAddress.setHorizontalAlignment(Element.ALIGN_CENTER);
		mTable.addCell(endAddress);

		PdfPCell distance = new PdfPCell(new Phrase("Distance"));
		// Set HorizontalAlignment to Center
		distance.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Marking the first row as header makes iText repeat these five titles on every page the
		// table spans.
		mTable.addCell(distance);

		// To set the table Header
		mTable.setHeaderRows(1);

		// Five cells per row fill the five columns, so each row model maps to exactly one table
		// row.
		for (int i = 0; i < mTimeAndAddressModel.size(); i++) {

			mTable.addCell(mTimeAndAddressModel.get(i).getDate_time());

			mTable.addCell(mTimeAndAddressModel.get(i).getAddress());

			mTable.addCell(mTimeAndAddressModel.get(i).getEnd_date_time());

			mTable.addCell(mTimeAndAddressModel.get(i).getEndAddress());

			mTable.addCell(mTimeAndAddressModel.get(i).getDistance());
		}

		// Finally Add table to document object:
		try {
			// The total is added after the table, so it appears below the last row, right aligned.
			document.add(mTable);

			Paragraph p1 = new Paragraph();

			p1.add(new Phrase("Total Distance: "
					+ String.format(Locale.US, "%.2f", totalDist)));

			p1.setIndentationRight(52);
			p1.setAlignment(Element.ALIGN_RIGHT);

			document.add(p1);

		} catch (DocumentException e) {
			Log.e("Stats&&&&&&&&&&&&&&&&", "Create Table+++++++++++");
			e.printStackTrace();
		}

	}

	/**
	 * send mail Intent
	 */
	private void SendMail() {

		// Rebuilds the path GeneratePdf wrote to in the app's external files directory.
		root = getActivity().getExternalFilesDir(null);
		attachment = new File(root, getString(R.string.app_name) + ".pdf");

		Uri u1 = null;
		// The authority string must match a FileProvider declared for the app, otherwise
		// getUriForFile throws.
		u1 = FileProvider.getUriForFile(getContext(),
				"com.prinenix.onlinetracking.fileprovider", attachment);

		TabFourActivity.currentTab = 2;

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The attachment is offered as a generic binary stream through the content URI.
		emailIntent.setType("application/octet-stream");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Online Tracking Report");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		emailIntent.putExtra(Intent.EXTRA_STREAM, u1);
		// A chooser lets the user pick any app that handles ACTION_SEND.
		startActivity(Intent.createChooser(emailIntent,
				"Choose an Email client :"));

	}

	/**
	 * Converts degrees to radians for the trigonometry in getDistance.
	 */
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/**
	 * Converts the arc from getDistance back to degrees before scaling.
	 */
	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	/**
	 * Header Footer Class
	 */
	class HeaderFooter extends PdfPageEventHelper {
		/**
		 * Starts at 0 and is raised by onStartPage, so the first page shows page 1; onChapter sets
		 * it to 1.
		 */
		int pagenumber;
		/**
		 * Slot 0 is filled in onOpenDocument and slot 1 only in onChapter.
		 */
		Phrase[] header = new Phrase[2];

		@Override
		public void onOpenDocument(PdfWriter writer, Document document) {
			header[0] = new Phrase("Online Tracking Report");
		}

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
			// Even pages show header[0] right-aligned at the art box's top right corner, odd pages
			// show header[1] left-aligned at its top left.
			switch (writer.getPageNumber() % 2) {
				case 0 :
					ColumnText.showTextAligned(writer.getDirectContent(),
							Element.ALIGN_RIGHT, header[0], rect.getRight(),
							rect.getTop(), 0);
					break;
				case 1 :
					ColumnText.showTextAligned(writer.getDirectContent(),
							Element.ALIGN_LEFT, header[1], rect.getLeft(),
							rect.getTop(), 0);
					break;
			}
			// The page number is centred horizontally, 18 units below the bottom of the art box.
			ColumnText.showTextAligned(writer.getDirectContent(),
					Element.ALIGN_CENTER, new Phrase(String.format("page %d",
							pagenumber)), (rect.getLeft() + rect.getRight())
							/ 2, rect.getBottom() - 18, 0);
		}

		/**
		 * Not an iText event; GeneratePdf calls it once to draw the selected date range at the top
		 * right of the art box.
		 */
		public void onEndPageHeader(PdfWriter writer, Document document) {
			Rectangle rect = writer.getBoxSize("art");
			ColumnText.showTextAligned(writer.getDirectContent(),
					Element.ALIGN_TOP,
					new Phrase("Online Tracking  Start Date: "
							+ start_date + "  to End Date: "
							+ end_date), rect.getRight(), rect.getTop(), 0);

		}

	}

}
