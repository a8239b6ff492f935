/*
 * Lets the user place one circular geofence around a tracked device on an osmdroid map and sends
 * it to the device's server. initialization() runs each time the pager page becomes visible: it
 * centres the map on Constance.D_lat/D_lon and wires the spinner, the km text box and the click
 * handlers. The add, edit and delete buttons move a draggable marker and its circle through a
 * local draft. The seek bar, the spinner, the typed km value and marker drags all feed the shared
 * radius field and redraw the circle. The save icon encrypts the fence with fields from
 * CreateGeofenceFragment and posts it, and onTaskComplete resets the screen or reports the server
 * message.
 */
package com.Quarevex;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.Lansato.TaskListener;
import com.Lansato.VolleyCommonTwo;
import com.constance.Constance;
import com.constance.UTILS;
import com.prinenix.onlinetracking.R;
import com.prinenix.onlinetracking.TabFourActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

/**
 * The fragment is its own click, seek-bar and network-result listener, so one onClick switch and
 * the callbacks below drive every state change of the draft circle.
 */
public class DrawCircleFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TaskListener {

    View view;
    private MapController mapController;
    MapView mapView;
    VolleyCommonTwo volleyCommonTwo;
    Polygon circle;
    Marker circleMarker, locationMarker;
    ImageView imageViewAddCircle, imageViewDeleteCircle, imageViewEditCircle, imageViewSaveCircle;
    LinearLayout linearLayoutAddCircle, linearLayoutDeleteCircle, linearLayoutEditCircle, linearLayoutSeekbarRadius;
    TextView textViewBack, textViewAddCircleSave, textViewAddCircleCancel, textViewDeleteCircleSave, textViewDeleteCircleCancel;
    TextView textViewEditCircleCancel, textViewEditCircleSave, textViewLocation;
    SeekBar seekBarRadiusChange;
    Spinner spinnerRadiusRange;
    EditText editTextRadius;
    /**
     * Index into Constance.mDriverList, copied from Constance.selectedTrackerPosition on each
     * initialization; it picks the server, id and tracking name used by the save request.
     */
    int position;
    String url;
    /**
     * Smallest radius in metres that gets drawn; seek-bar values or typed values below it are
     * ignored.
     */
    static final int DEFAULT_RADIUS = 30;
    /**
     * Current circle radius in metres; it is divided by 1000.0 wherever it is shown in the text
     * box or sent, so 250 becomes 0.25.
     */
    int radius = DEFAULT_RADIUS;
    /**
     * Snapshot taken when editing starts, so textViewEditCircleCancel can put the marker, radius
     * and spinner back as they were.
     */
    GeoPoint beforeEditGeopoint;
    int beforeEditRadius, beforeEditDropDownPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing this as the listener routes every reply to onTaskComplete; the cast assumes the
        // host activity is TabFourActivity.
        volleyCommonTwo = new VolleyCommonTwo(this, (TabFourActivity) getActivity());
        view = inflater.inflate(R.layout.fragment_draw_circle, container, false);
        return view;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && view != null){
            initialization();
        }
    }

    public void initialization() {
        position = Constance.selectedTrackerPosition;
        textViewBack = view.findViewById(R.id.textViewBack);
        mapView = view.findViewById(R.id.mapView);
        // osmdroid needs a user agent set before the map fetches tiles, so this comes before any
        // map setup.
        Configuration.getInstance().setUserAgentValue(getContext().getPackageName());
        seekBarRadiusChange = view.findViewById(R.id.seekBarRadiusChange);
        spinnerRadiusRange = view.findViewById(R.id.spinnerRadiusRange);
        textViewLocation = view.findViewById(R.id.textViewLocation);
        editTextRadius = view.findViewById(R.id.editTextRadius);
        imageViewAddCircle = view.findViewById(R.id.imageViewAddCircle);
        imageViewDeleteCircle = view.findViewById(R.id.imageViewDeleteCircle);
        imageViewEditCircle = view.findViewById(R.id.imageViewEditCircle);
        imageViewSaveCircle = view.findViewById(R.id.imageViewSaveCircle);
        linearLayoutAddCircle = view.findViewById(R.id.linearLayoutAddCircle);
        linearLayoutDeleteCircle = view.findViewById(R.id.linearLayoutDeleteCircle);
        linearLayoutEditCircle = view.findViewById(R.id.linearLayoutEditCircle);
        linearLayoutSeekbarRadius = view.findViewById(R.id.linearLayoutSeekbarRadius);
        textViewAddCircleSave = view.findViewById(R.id.textViewAddCircleSave);
        textViewAddCircleCancel = view.findViewById(R.id.textViewAddCircleCancel);
        textViewDeleteCircleSave = view.findViewById(R.id.textViewDeleteCircleSave);
        textViewDeleteCircleCancel = view.findViewById(R.id.textViewDeleteCircleCancel);
        textViewEditCircleSave = view.findViewById(R.id.textViewEditCircleSave);
        textViewEditCircleCancel = view.findViewById(R.id.textViewEditCircleCancel);

        // Index 0 is a prompt that leaves the radius unchanged; indexes 1 to 4 become 100, 200,
        // 500 and 1000 metres in onItemSelected.
        String[] spinnerArray = {getString(R.string.select), "100m", "200m", "500m", "1Km"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_list_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRadiusRange.setAdapter(spinnerArrayAdapter);

        textViewBack.setOnClickListener(this);
        imageViewAddCircle.setOnClickListener(this);
        imageViewDeleteCircle.setOnClickListener(this);
        imageViewEditCircle.setOnClickListener(this);
        imageViewSaveCircle.setOnClickListener(this);
        textViewAddCircleSave.setOnClickListener(this);
        textViewAddCircleCancel.setOnClickListener(this);
        textViewDeleteCircleSave.setOnClickListener(this);
        textViewDeleteCircleCancel.setOnClickListener(this);
        textViewEditCircleSave.setOnClickListener(this);
        textViewEditCircleCancel.setOnClickListener(this);

        mapController = (MapController) mapView.getController();
        // Starts close in, so a circle of a few tens of metres is visible.
        mapController.setZoom(19);
        mapView.setUseDataConnection(true);
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);
        editTextRadius.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The box holds kilometres; this handler turns the typed value into metres and
                // applies it when the user presses Done.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String typedKm;
                    try {
                        // Text that does not parse as a number falls back to "0", which the range
                        // check below rejects.
                        typedKm = String.valueOf(Double.parseDouble(editTextRadius.getText().toString().trim()));
                    } catch (NumberFormatException e) {
                        typedKm = "0";
                    }
                    // Example: "0.25" gives 250 metres and "1.5" gives 1500; the cast drops any
                    // fraction of a metre.
                    int typedRadius = (int) (Double.parseDouble(typedKm) * 1000);
                    if (typedRadius < DEFAULT_RADIUS) {
                        // No number, or less than the seek bar draws: the radius stays as it was.
                        editTextRadius.setText(String.valueOf(radius / 1000.0));
                    } else if (typedRadius <= 1000) {
                        // A valid value between DEFAULT_RADIUS and 1000 metres is applied, so the
                        // keyboard closes first.
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        radius = typedRadius;
                        editTextRadius.setCursorVisible(false);
                        // Moving the seek bar fires onProgressChanged, which redraws the circle
                        // and rewrites the box in km; the spinner goes back to its prompt because
                        // the typed value may match no preset.
                        seekBarRadiusChange.setProgress(radius);
                        spinnerRadiusRange.setSelection(0);
                    } else {
                        // Over 1 km is rejected: the box shows the last accepted radius again and
                        // a toast explains the limit.
                        editTextRadius.setText(String.valueOf(radius / 1000.0));
                        Toast.makeText(getActivity(), getString(R.string.radius_up_one_km), Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false leaves the default Done handling in place.
                return false;
            }
        });
        editTextRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextRadius.setCursorVisible(true);
            }
        });
        // Touching the spinner hides the keyboard; returning false lets the spinner still open its
        // list.
        spinnerRadiusRange.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    editTextRadius.setCursorVisible(false);
                }
                return false;
            }
        });
        spinnerRadiusRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // This position parameter is the spinner index and shadows the field of the same
                // name; each preset sets radius in metres.
                if (position == 1) {
                    radius = 100;
                }
                else if (position == 2) {
                    radius = 200;
                }
                else if (position == 3) {
                    radius = 500;
                }
                else if (position == 4) {
                    radius = 1000;
                }
                // Only a real preset moves the seek bar, whose change listener then draws the
                // circle; the prompt at index 0 leaves the current radius alone.
                if (position != 0) {
                    seekBarRadiusChange.setProgress(radius);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Restores the preset chosen before a failed save, or the prompt after a successful one.
        spinnerRadiusRange.setSelection(beforeEditDropDownPosition);
        Drawable nodeIcon = getResources().getDrawable(R.drawable.pin_green);
        // The pin is rebuilt on every initialization, so the old one is removed first to keep a
        // single pin; on the first run the field is still null.
        mapView.getOverlays().remove(locationMarker);
        locationMarker = new Marker(mapView);
        locationMarker.setPosition(new GeoPoint(Constance.D_lat, Constance.D_lon));
        locationMarker.setIcon(nodeIcon);
        // A null info window means tapping the pin opens no bubble.
        locationMarker.setInfoWindow(null);
        locationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        mapView.getOverlays().add(locationMarker);
        mapController.animateTo(new GeoPoint(Constance.D_lat, Constance.D_lon));
    }

    /**
     * Keeps the circle centred on the red marker: when a drag ends the circle is rebuilt around
     * the new position with the current radius.
     */
    class OnMarkerDragListenerDrawer implements Marker.OnMarkerDragListener {
        @Override
        public void onMarkerDrag(Marker marker) {

        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // Both overlays are removed and added back with the circle first, so the marker is
            // drawn above the circle and neither is left twice in the list.
            mapView.getOverlays().remove(circle);
            mapView.getOverlays().remove(circleMarker);
            circle = new Polygon();
            circle.setFillColor(Color.parseColor("#330000ff"));
            circle.setStrokeColor(Color.BLUE);
            circle.setStrokeWidth(2);
            // pointsAsCircle takes the radius in metres and returns points around the centre that
            // approximate the circle.
            circle.setPoints(Polygon.pointsAsCircle(marker.getPosition(), radius));
            mapView.getOverlays().add(circle);
            mapView.getOverlays().add(circleMarker);
            mapController.animateTo(marker.getPosition());
            mapView.invalidate();
            // Locale.UK forces a dot as the decimal sign, so 12.34567 shows as 12.3457 whatever
            // the device language.
            textViewLocation.setText(getString(R.string.location) + " " + String.format(Locale.UK, "%.4f", marker.getPosition().getLatitude()) + "," + String.format(Locale.UK, "%.4f", marker.getPosition().getLongitude()));
            editTextRadius.setText(String.valueOf(radius / 1000.0));
        }

        @Override
        public void onMarkerDragStart(Marker marker) {

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Starts a new draft: a draggable red marker at the device position, with the radius
            // controls shown.
            case R.id.imageViewAddCircle:
                linearLayoutAddCircle.setVisibility(View.VISIBLE);
                linearLayoutDeleteCircle.setVisibility(View.GONE);
                Drawable nodeIcon = getResources().getDrawable(R.drawable.pinred_new);
                // The marker is not added to the map here; onProgressChanged adds it together with
                // the circle.
                circleMarker = new Marker(mapView);
                circleMarker.setPosition(new GeoPoint(Constance.D_lat, Constance.D_lon));
                circleMarker.setIcon(nodeIcon);
                circleMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                circleMarker.setInfoWindow(null);
                circleMarker.setDraggable(true);
                circleMarker.setOnMarkerDragListener(new OnMarkerDragListenerDrawer());
                mapController.setCenter(new GeoPoint(Constance.D_lat, Constance.D_lon));
                editTextRadius.setEnabled(true);
                linearLayoutSeekbarRadius.setVisibility(View.VISIBLE);
                // The listener is attached before the progress is set, so a change to
                // DEFAULT_RADIUS runs onProgressChanged, which draws the first circle and puts the
                // marker on the map.
                seekBarRadiusChange.setOnSeekBarChangeListener(this);
                seekBarRadiusChange.setProgress(DEFAULT_RADIUS);
                seekBarRadiusChange.setMax(1000);
                break;
            // Fixes the draft on the map only; nothing is sent until the save icon is tapped.
            case R.id.textViewAddCircleSave:
                circleMarker.setDraggable(false);
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                linearLayoutAddCircle.setVisibility(View.INVISIBLE);
                imageViewAddCircle.setVisibility(View.GONE);
                imageViewDeleteCircle.setVisibility(View.VISIBLE);
                imageViewEditCircle.setVisibility(View.VISIBLE);
                imageViewSaveCircle.setVisibility(View.VISIBLE);
                break;
            case R.id.imageViewDeleteCircle:
                linearLayoutAddCircle.setVisibility(View.GONE);
                linearLayoutDeleteCircle.setVisibility(View.VISIBLE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                break;
            // The save icon is shown only after a circle has been added, so circleMarker is set
            // when the request is built.
            case R.id.imageViewSaveCircle:
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callAddCircleFenceAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
                break;
            // Leaves the screen: clearing all overlays also removes the green pin, which the next
            // initialization adds again before the pager moves to page 5.
            case R.id.textViewBack:
                InputMethodManager imm = (InputMethodManager) this.view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
                mapView.getOverlays().clear();
                editTextRadius.setEnabled(true);
                seekBarRadiusChange.setProgress(0);
                textViewLocation.setText(getString(R.string.location));
                editTextRadius.setText("");
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                linearLayoutAddCircle.setVisibility(View.INVISIBLE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                imageViewAddCircle.setVisibility(View.VISIBLE);
                imageViewDeleteCircle.setVisibility(View.GONE);
                imageViewEditCircle.setVisibility(View.INVISIBLE);
                imageViewSaveCircle.setVisibility(View.INVISIBLE);
                TabFourActivity.viewPager.setCurrentItem(5, false);
                break;
            // Progress 0 is below DEFAULT_RADIUS and draws nothing, so the circle and marker have
            // to be removed from the overlays here.
            case R.id.textViewAddCircleCancel:

                linearLayoutAddCircle.setVisibility(View.INVISIBLE);
                mapView.getOverlays().remove(circle);
                mapView.getOverlays().remove(circleMarker);
                seekBarRadiusChange.setProgress(0);
                spinnerRadiusRange.setSelection(0);
                editTextRadius.setEnabled(false);
                textViewLocation.setText(getString(R.string.location));
                editTextRadius.setText("");
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                break;

            // Confirmed delete: drops the circle and marker and restores the toolbar to its
            // add-only state.
            case R.id.textViewDeleteCircleSave:
                linearLayoutDeleteCircle.setVisibility(View.GONE);
                mapView.getOverlays().remove(circle);
                mapView.getOverlays().remove(circleMarker);
                mapView.invalidate();
                seekBarRadiusChange.setProgress(0);
                spinnerRadiusRange.setSelection(0);
                textViewLocation.setText(getString(R.string.location));
                editTextRadius.setText("");
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                imageViewAddCircle.setVisibility(View.VISIBLE);
                imageViewDeleteCircle.setVisibility(View.GONE);
                imageViewEditCircle.setVisibility(View.INVISIBLE);
                imageViewSaveCircle.setVisibility(View.INVISIBLE);
                break;
            case R.id.textViewDeleteCircleCancel:
                linearLayoutDeleteCircle.setVisibility(View.INVISIBLE);
                break;
            // The position, radius and spinner index are saved first, so a later cancel can undo
            // drags and radius changes.
            case R.id.imageViewEditCircle:
                beforeEditGeopoint = circleMarker.getPosition();
                beforeEditRadius = radius;
                beforeEditDropDownPosition = spinnerRadiusRange.getSelectedItemPosition();
                editTextRadius.setEnabled(true);
                linearLayoutAddCircle.setVisibility(View.GONE);
                linearLayoutDeleteCircle.setVisibility(View.INVISIBLE);
                linearLayoutEditCircle.setVisibility(View.VISIBLE);
                linearLayoutSeekbarRadius.setVisibility(View.VISIBLE);
                circleMarker.setDraggable(true);
                break;
            // The marker moves back first; setting progress to 0 and then to the old radius makes
            // sure the second call is a change, so onProgressChanged redraws the circle around the
            // restored position even when the radius itself was not touched.
            case R.id.textViewEditCircleCancel:
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                circleMarker.setPosition(beforeEditGeopoint);
                seekBarRadiusChange.setProgress(0);
                seekBarRadiusChange.setProgress(beforeEditRadius);
                spinnerRadiusRange.setSelection(beforeEditDropDownPosition);
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                circleMarker.setDraggable(false);
                mapController.animateTo(beforeEditGeopoint);
                mapView.invalidate();
                break;
            // Keeps the edited circle and locks it; the server still only gets it through the save
            // icon.
            case R.id.textViewEditCircleSave:
                circleMarker.setDraggable(false);
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Only place that adds circleMarker to the map besides a drag end; each call rebuilds the
     * circle polygon for the new radius.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Values from 0 to 29 are skipped, so reset calls with 0 draw nothing and the last radius
        // of at least 30 stays in the field.
        if (progress >= DEFAULT_RADIUS) {
            mapView.getOverlays().remove(circle);
            mapView.getOverlays().remove(circleMarker);
            circle = new Polygon();
            circle.setFillColor(Color.parseColor("#330000ff"));
            circle.setStrokeColor(Color.BLUE);
            circle.setStrokeWidth(2);
            circle.setPoints(Polygon.pointsAsCircle(circleMarker.getPosition(), progress));
            mapView.getOverlays().add(circle);
            mapView.getOverlays().add(circleMarker);
            mapView.invalidate();
            // The field is updated here, so the spinner, the Done handler and a drag all end up
            // with the radius the seek bar shows.
            radius = progress;
            textViewLocation.setText(getString(R.string.location) + " " + String.format(Locale.UK, "%.4f", circleMarker.getPosition().getLatitude()) + "," + String.format(Locale.UK, "%.4f", circleMarker.getPosition().getLongitude()));
            editTextRadius.setText(String.valueOf(radius / 1000.0));
        }
    }

    /**
     * Dragging the seek bar hides the cursor and the keyboard so the slider and the typed km value
     * do not compete.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        editTextRadius.setCursorVisible(false);
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * After a manual slide the radius is custom, so the spinner returns to its prompt.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        spinnerRadiusRange.setSelection(0);
    }

    /**
     * Builds the insert request for the current circle and sends it with service code 215, which
     * onTaskComplete matches.
     */
    private void callAddCircleFenceAPI() {
        // The endpoint is on the selected tracker's own server, reached over plain http.
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        JSONObject jsonCircleGeofence = new JSONObject();
        try {
            jsonCircleGeofence.put("uid", Constance.userId);
            jsonCircleGeofence.put("track_id", Constance.mDriverList.get(position).getId() + "");
            jsonCircleGeofence.put("trackinguname", Constance.mDriverList.get(position).getTrackinguname());
            // These fence values are read from static fields of CreateGeofenceFragment, so that
            // form must be filled in before saving.
            jsonCircleGeofence.put("fence_type", CreateGeofenceFragment.type);
            jsonCircleGeofence.put("fence_text", CreateGeofenceFragment.typeText);
            jsonCircleGeofence.put("options", CreateGeofenceFragment.option);
            jsonCircleGeofence.put("fence_name", CreateGeofenceFragment.circleSelectedComment);
            jsonCircleGeofence.put("email", CreateGeofenceFragment.circleEmail);
            jsonCircleGeofence.put("message", "1");
            jsonCircleGeofence.put("alarm", "5");
            // Order is longitude, latitude, radius in km; a marker at lat 12.9, lon 77.5 with
            // radius 250 gives "77.5,12.9,0.25".
            String geofence = circleMarker.getPosition().getLongitude() + "," + circleMarker.getPosition().getLatitude() + "," + radius / 1000.0;
            jsonCircleGeofence.put("fence_para", geofence);
            jsonCircleGeofence.put("type", "insert_for_single");
            HashMap<String, String> params = new HashMap<>();
            // The whole JSON is encrypted with UTILS.AES256Encryption and then URL-encoded into
            // one "data" form field.
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonCircleGeofence.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(params, 215, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskComplete(String result, int serviceCode) {
        if (serviceCode == 215) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String encryptedData = jsonObject.getString("data");
                    // Undoes the request encoding in reverse order: the "data" string is
                    // URL-decoded and then decrypted into the JSON that holds status and message.
                    String data = UTILS.AES256Decryption(URLDecoder.decode(encryptedData, "UTF-8"));
                    JSONObject json = new JSONObject(data);
                    int status = json.getInt("status");
                    String message = json.getString("message");
                    // Status 200 means the fence was stored: the geofence form is reset, the map
                    // and controls return to their starting state and the pager moves to page 2.
                    if (status == 200) {
                        CreateGeofenceFragment.linearLayoutContent.setVisibility(View.GONE);
                        CreateGeofenceFragment.textViewSave.setVisibility(View.GONE);
                        CreateGeofenceFragment.spinnerType.setSelection(0);
                        // Clearing removes the green location pin as well; initialization adds it
                        // again the next time this page is shown.
                        mapView.getOverlays().clear();
                        seekBarRadiusChange.setProgress(0);
                        // Zero makes the next initialization show the spinner prompt.
                        beforeEditDropDownPosition = 0;
                        editTextRadius.setEnabled(false);
                        linearLayoutSeekbarRadius.setVisibility(View.GONE);
                        linearLayoutAddCircle.setVisibility(View.INVISIBLE);
                        linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                        imageViewAddCircle.setVisibility(View.VISIBLE);
                        imageViewDeleteCircle.setVisibility(View.GONE);
                        imageViewEditCircle.setVisibility(View.INVISIBLE);
                        imageViewSaveCircle.setVisibility(View.INVISIBLE);
                        TabFourActivity.viewPager.setCurrentItem(2, false);
                    } else {
                        // On failure the chosen preset is kept, so the next initialization shows
                        // it again, and the server's message is shown before moving to page 5.
                        beforeEditDropDownPosition = spinnerRadiusRange.getSelectedItemPosition();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        TabFourActivity.viewPager.setCurrentItem(5, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
