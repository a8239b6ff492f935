/*
 * Shows one stored circular geofence on a Google map and lets the user move its centre, change its
 * radius and send the result to the tracker's server. initialization wires the views, then
 * onMapReady reads the shared Constance.selectedGeofenceModel, whose param is
 * "longitude,latitude,radius in km", and places a tracker marker and a labelled centre marker. The
 * seek bar, spinner, radius field and marker drags all feed one radius field and one Circle,
 * redrawn by onProgressChanged or onMarkerDragEnd. onClick moves between view mode, edit mode and
 * the editing panel, and the save icon posts through callSaveEditFenceAPI, whose reply reaches
 * onTaskComplete.
 */
package com.quarezo.fragment;

import android.content.Context;
import android.graphics.Color;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quarezo.customInfoWindow.InfoWindow;
import com.quarezo.customInfoWindow.InfoWindowManager;
import com.quarezo.customInfoWindow.MapInfoWindowFragment;
import com.model.GeofenceModel;
import com.prinenix.onlinetracking.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

//circle fence class will have geofance functionality in google map
public class CircleGoogleMapFragment extends Fragment implements OnMapReadyCallback,View.OnClickListener,GoogleMap.OnMarkerDragListener, SeekBar.OnSeekBarChangeListener,GoogleMap.OnMarkerClickListener, TaskListener {
    // smallest radius (in metres) drawn while the seek bar moves
    static final int DEFAULT_RADIUS = 30;
    /**
     * Inflated root view; its window token is what each keyboard-hiding call passes to
     * InputMethodManager.
     */
    View view;
    VolleyCommonTwo volleyCommonTwo;
    /**
     * Index into Constance.mDriverList, copied from Constance.selectedTrackerPosition; it picks
     * the server for the save URL and is handed to the info window content.
     */
    int position;
    /**
     * Current circle radius in whole metres, written by the seek bar, spinner, text field and the
     * stored param, and read by the save request; the seek bar max keeps it at or below 1000.
     */
    int radius;

    ImageView imageViewAddCircle, imageViewCloseEdit, imageViewDeleteCircle, imageViewEditCircle, imageViewSaveCircle;
    LinearLayout linearLayoutAddCircle, linearLayoutDeleteCircle, linearLayoutEditCircle, linearLayoutSeekbarRadius;

    TextView textViewBack, textViewLocation;
    TextView textViewAddCircleCancel, textViewAddCircleSave, textViewDeleteCircleSave, textViewDeleteCircleCancel, textViewEditCircleSave, textViewEditCircleCancel;
    EditText editTextRadius;
    /**
     * The single circle on the map; every redraw removes it before adding a new one, so at most
     * one circle is shown at a time.
     */
    Circle circle;
    SeekBar seekBarRadiusChange;
    GoogleMap googleMap;
    Marker circleMarker, trackerMarker;
    /**
     * circlePoint is the stored centre from the param; beforeEditGeopoint is the marker position
     * saved when the edit panel opened, and stays null until then.
     */
    LatLng circlePoint, trackerPoint, beforeEditGeopoint;
    InfoWindow circleEditInfoWindow;
    /**
     * Set by the first tap on the edit icon; it decides whether marker clicks open the info window
     * and whether the next edit tap opens the editing panel.
     */
    boolean isEditMode = false;
    /**
     * Snapshot of radius and spinner position taken when the edit panel opens; cancel and
     * close-edit restore from it.
     */
    int beforeEditRadius, beforeEditDropDownPosition = 0;
    private InfoWindowManager infoWindowManager;
    Spinner spinnerRadiusRange;
    String url;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_layout_circle_fence_google, container, false);
        // The fragment is passed as the TaskListener, so server replies come back to
        // onTaskComplete.
        volleyCommonTwo = new VolleyCommonTwo(this, getActivity());

        initialization();
        return view;
    }

    public void initialization() {
        position = Constance.selectedTrackerPosition;
        textViewBack = view.findViewById(R.id.textViewBack);
        MapInfoWindowFragment mapFragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMapCircleFence);
        // The map arrives later in onMapReady; until then googleMap stays null, which is why the
        // spinner listener and the back button check it.
        mapFragment.getMapAsync(this);
        // Setup the manager
        infoWindowManager = mapFragment.infoWindowManager();
        infoWindowManager.setHideOnFling(true);

        seekBarRadiusChange = view.findViewById(R.id.seekBarRadiusChange);
        spinnerRadiusRange = view.findViewById(R.id.spinnerRadiusRange);
        textViewLocation = view.findViewById(R.id.textViewLocation);

        editTextRadius = view.findViewById(R.id.editTextRadius);
        imageViewAddCircle = view.findViewById(R.id.imageViewAddCircle);
        imageViewCloseEdit = view.findViewById(R.id.imageViewCloseEdit);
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

        seekBarRadiusChange.setOnSeekBarChangeListener(this);
        textViewBack.setOnClickListener(this);
        imageViewAddCircle.setOnClickListener(this);
        imageViewCloseEdit.setOnClickListener(this);
        imageViewDeleteCircle.setOnClickListener(this);
        imageViewEditCircle.setOnClickListener(this);
        imageViewSaveCircle.setOnClickListener(this);
        textViewDeleteCircleSave.setOnClickListener(this);
        textViewDeleteCircleCancel.setOnClickListener(this);
        textViewEditCircleSave.setOnClickListener(this);
        textViewEditCircleCancel.setOnClickListener(this);


        // Position order here must match onItemSelected and the preselection below: 0 is the
        // prompt, then 100, 200, 500 and 1000 metres.
        String[] stringsRadiusRange = new String[]{getString(R.string.select), "100m", "200m", "500m", "1Km"};  // the strings to be shown in the spinner
        // Creating ArrayAdapter using the string array and default spinner layout
        ArrayAdapter arrayAdapterSpinnerRadiusRange = new ArrayAdapter(getContext(), R.layout.spinner_list_item, stringsRadiusRange);
        // Specifying the layout to use when the list of choices appears
        arrayAdapterSpinnerRadiusRange.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // populate the Spinner
        spinnerRadiusRange.setAdapter(arrayAdapterSpinnerRadiusRange);

        // Starting view mode: only the edit icon shows; the back button and close-edit restore
        // this same set.
        imageViewAddCircle.setVisibility(View.GONE);
        imageViewCloseEdit.setVisibility(View.GONE);
        imageViewDeleteCircle.setVisibility(View.INVISIBLE);
        imageViewEditCircle.setVisibility(View.VISIBLE);
        imageViewSaveCircle.setVisibility(View.INVISIBLE);


        editTextRadius.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The field holds kilometres, and radius is kept in metres. "0.35" becomes
                    // 350, and "0.3456" truncates to 345. Anything above 1000 m, such as "1.5", or
                    // below DEFAULT_RADIUS, which the seek bar does not draw, is rejected: the
                    // field shows the last accepted radius again, as it does for an empty field or
                    // one that holds no number.
                    int typedRadius;
                    try {
                        typedRadius = (int) (Double.parseDouble(editTextRadius.getText().toString().trim()) * 1000);
                    } catch (NumberFormatException e) {
                        editTextRadius.setText(String.valueOf((double) radius / 1000));
                        return false;
                    }
                    if (typedRadius >= DEFAULT_RADIUS && typedRadius <= 1000) {
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        radius = typedRadius;
                        editTextRadius.setCursorVisible(false);
                        seekBarRadiusChange.setProgress(radius);
                        spinnerRadiusRange.setSelection(0);
                    } else {
                        editTextRadius.setText(String.valueOf((double) radius / 1000));
                        if (typedRadius > 1000)
                            Toast.makeText(getActivity(), getString(R.string.radius_up_one_km), Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false also leaves the action to the default editor handling.
                return false;
            }
        });

        // The cursor appears on tap and is hidden again by DONE, a spinner touch or a seek bar
        // touch.
        editTextRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextRadius.setCursorVisible(true);
            }
        });

        // Returning false lets the spinner still open its dropdown after the keyboard is hidden.
        spinnerRadiusRange.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    editTextRadius.setCursorVisible(false);
                }

                return false;
            }
        });

        spinnerRadiusRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions follow stringsRadiusRange: 1..4 are 100, 200, 500 and 1000 metres.
                // Position 0 is the "select" prompt and leaves radius alone. Before the map is
                // ready only radius is set; onMapReady draws the circle.
                if (i == 1)
                    radius = 100;
                else if (i == 2)
                    radius = 200;
                else if (i == 3)
                    radius = 500;
                else if (i == 4)
                    radius = 1000;
                if (i != 0 && googleMap != null)
                    seekBarRadiusChange.setProgress(radius);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Preselects the spinner from the stored radius in km. Exact double equality is used, so
        // "0.5" selects 3 but "0.25" matches nothing and the spinner stays on the prompt. The
        // param must hold at least three comma-separated fields or the index throws.
        if (Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[2]) == 0.1) {
            spinnerRadiusRange.setSelection(1);
        } else if (Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[2]) == 0.2) {
            spinnerRadiusRange.setSelection(2);
        } else if (Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[2]) == 0.5) {
            spinnerRadiusRange.setSelection(3);
        } else if (Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[2]) == 1) {
            spinnerRadiusRange.setSelection(4);
        }

        // Raises the range from the SeekBar default of 100 so radii up to 1000 m fit; a
        // setProgress above the max is clamped to the max.
        seekBarRadiusChange.setMax(1000);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewBack:
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Replaces the shared selection with an empty model before leaving.
                Constance.selectedGeofenceModel = new GeofenceModel();
                if (circleEditInfoWindow != null)
                    infoWindowManager.hide(circleEditInfoWindow);
                isEditMode = false;
                // Back may come before the map has been delivered.
                if (googleMap != null)
                    googleMap.clear();

                textViewLocation.setText(getString(R.string.location));

                editTextRadius.setEnabled(false);
                seekBarRadiusChange.setProgress(0);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                imageViewAddCircle.setVisibility(View.GONE);

                linearLayoutAddCircle.setVisibility(View.INVISIBLE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);

                imageViewDeleteCircle.setVisibility(View.INVISIBLE);
                imageViewEditCircle.setVisibility(View.VISIBLE);
                imageViewSaveCircle.setVisibility(View.INVISIBLE);

                getActivity().onBackPressed();
                break;

            case R.id.textViewEditCircleCancel:
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);

                // The edit panel only becomes visible from the second edit tap, which also sets
                // beforeEditGeopoint, so the snapshot exists here.
                circleMarker.setPosition(beforeEditGeopoint);

                // setProgress notifies only when the value changes, so stepping through 0 forces
                // onProgressChanged to redraw even when progress already equals beforeEditRadius;
                // 0 itself is below DEFAULT_RADIUS and draws nothing.
                seekBarRadiusChange.setProgress(0);
                seekBarRadiusChange.setProgress(beforeEditRadius);
                spinnerRadiusRange.setSelection(beforeEditDropDownPosition);

                editTextRadius.setEnabled(false);

                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                circleMarker.setDraggable(false);

                googleMap.animateCamera(CameraUpdateFactory.newLatLng(beforeEditGeopoint));

                break;

            case R.id.textViewEditCircleSave:

                // Only locks the edit; nothing is sent, and the snapshot is not refreshed, so
                // close-edit still returns to the values from when the panel opened.
                circleMarker.setDraggable(false);
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                break;

            case R.id.textViewDeleteCircleCancel:
                linearLayoutDeleteCircle.setVisibility(View.INVISIBLE);
                break;

            case R.id.textViewDeleteCircleSave:
                // Confirmed delete: clears the radius display and switches the toolbar so only the
                // add icon and the hidden placeholders remain.
                linearLayoutDeleteCircle.setVisibility(View.GONE);

                seekBarRadiusChange.setProgress(0);
                textViewLocation.setText(getString(R.string.location));
                editTextRadius.setText("");
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);

                imageViewAddCircle.setVisibility(View.VISIBLE);
                imageViewCloseEdit.setVisibility(View.GONE);
                imageViewDeleteCircle.setVisibility(View.GONE);
                imageViewEditCircle.setVisibility(View.INVISIBLE);
                imageViewSaveCircle.setVisibility(View.INVISIBLE);

                // The circle and marker leave the map only; no request is sent from this branch.
                circle.remove();
                circleMarker.remove();
                //** Tracker marker
                double trackerLatitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLatitude());
                double trackerLongitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLongitude());
                trackerPoint = new LatLng(trackerLatitude, trackerLongitude);

                //** Circle Marker
                double geoLatitude = Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[1]);
                double geoLongitude = Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[0]);
                circlePoint = new LatLng(geoLatitude, geoLongitude);

                // ** Radius
                radius = (int) ((Float.parseFloat(Constance.selectedGeofenceModel.getParam().split(",")[2])) * 1000);

                break;

            case R.id.imageViewSaveCircle:
                // Saving needs a network connection; otherwise only an alert is shown and the edit
                // stays as it is.
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callSaveEditFenceAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
                break;

            // Works in two steps: the first tap enters edit mode and swaps the marker to a red
            // pin, and each later tap takes a fresh snapshot and opens the editing panel with a
            // draggable marker.
            case R.id.imageViewEditCircle:
                if (circleEditInfoWindow != null)
                    infoWindowManager.hide(circleEditInfoWindow);
                if (isEditMode == false) {
                    imageViewAddCircle.setVisibility(View.GONE);
                    imageViewCloseEdit.setVisibility(View.VISIBLE);
                    imageViewDeleteCircle.setVisibility(View.VISIBLE);
                    imageViewEditCircle.setVisibility(View.VISIBLE);
                    imageViewSaveCircle.setVisibility(View.VISIBLE);
                    circleMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinred_new));
                    isEditMode = true;
                } else {
                    // Taken on every panel opening, so cancel returns to the state at the latest
                    // opening.
                    beforeEditGeopoint = circleMarker.getPosition();
                    beforeEditRadius = radius;
                    beforeEditDropDownPosition = spinnerRadiusRange.getSelectedItemPosition();

                    editTextRadius.setEnabled(true);

                    linearLayoutAddCircle.setVisibility(View.GONE);
                    linearLayoutDeleteCircle.setVisibility(View.INVISIBLE);
                    linearLayoutEditCircle.setVisibility(View.VISIBLE);
                    linearLayoutSeekbarRadius.setVisibility(View.VISIBLE);

                    circleMarker.setDraggable(true);
                }

                break;
            // Rebuilds the centre marker at circlePoint, which the delete branch reloaded from the
            // stored param. Delete left the progress at 0, so setProgress(radius) changes the
            // value and onProgressChanged draws the circle, provided radius is at least
            // DEFAULT_RADIUS.
            case R.id.imageViewAddCircle:
                imageViewAddCircle.setVisibility(View.GONE);
                imageViewCloseEdit.setVisibility(View.VISIBLE);
                imageViewDeleteCircle.setVisibility(View.VISIBLE);
                imageViewEditCircle.setVisibility(View.VISIBLE);
                imageViewSaveCircle.setVisibility(View.VISIBLE);

                MarkerOptions pin = new MarkerOptions();
                pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinred_new));
                pin.draggable(false);
                pin.position(circlePoint);
                circleMarker = googleMap.addMarker(pin);

                seekBarRadiusChange.setOnSeekBarChangeListener(this);
                seekBarRadiusChange.setProgress(radius);
                seekBarRadiusChange.setMax(1000);
                break;

            // Leaves edit mode and restores the view-mode toolbar, hiding every panel.
            case R.id.imageViewCloseEdit:
                isEditMode = false;
                imageViewAddCircle.setVisibility(View.GONE);
                imageViewCloseEdit.setVisibility(View.GONE);
                imageViewDeleteCircle.setVisibility(View.INVISIBLE);
                imageViewEditCircle.setVisibility(View.VISIBLE);
                imageViewSaveCircle.setVisibility(View.INVISIBLE);

                linearLayoutDeleteCircle.setVisibility(View.GONE);
                linearLayoutEditCircle.setVisibility(View.GONE);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);

                editTextRadius.setEnabled(false);

                // With no snapshot yet, beforeEditRadius is 0, so the two setProgress calls below
                // end at 0; as 0 is below DEFAULT_RADIUS, the drawn circle and radius stay as they
                // were.
                if (beforeEditGeopoint != null)
                    circleMarker.setPosition(beforeEditGeopoint);
                // Puts back the text label icon that the first edit tap replaced with the red pin.
                circleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(UTILS.textAsBitmap(getString(R.string.name_title) + " : " + Constance.selectedGeofenceModel.getCommentName(), 40, Color.BLACK)));
                circleMarker.setDraggable(false);
                if (beforeEditGeopoint != null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(beforeEditGeopoint));

                seekBarRadiusChange.setProgress(0);
                seekBarRadiusChange.setProgress(beforeEditRadius);
                spinnerRadiusRange.setSelection(beforeEditDropDownPosition);

                break;
            // Only opens the delete confirmation; removal happens in the textViewDeleteCircleSave
            // branch.
            case R.id.imageViewDeleteCircle:
                linearLayoutAddCircle.setVisibility(View.GONE);
                linearLayoutDeleteCircle.setVisibility(View.VISIBLE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                break;


            default:
                break;
        }
    }
    private void callSaveEditFenceAPI() {

        // The host comes from the selected tracker's server entry in Constance.mDriverList.
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("row_id", Constance.selectedGeofenceModel.getId());
            // Same "longitude,latitude,km" order that onMapReady parses; a radius of 250 is sent
            // as 0.25 and 1000 as 1.0.
            jsonObject.put("params", circleMarker.getPosition().longitude + "," + circleMarker.getPosition().latitude + "," + ((radius)/1000.00));
            jsonObject.put("type_edit", Constance.selectedGeofenceModel.getType());
            jsonObject.put("server_type", Constance.mDriverList.get(position).getTrackinguname());
            jsonObject.put("loginuser_id", Constance.userId);
            jsonObject.put("type", "editmappara_for_single");

            HashMap<String, String> map = new HashMap<>();
            // The JSON is encrypted, then URL-encoded, and sent under the key "data";
            // onTaskComplete undoes these steps in reverse order on the reply.
            map.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            // Request code 217 is the value onTaskComplete matches to recognise this reply.
            volleyCommonTwo.makeStringRequest(map, 217, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskComplete(String result, int requestCode) {
        // Only replies tagged 217 are handled; a null result is ignored.
        if (requestCode == 217) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Reverse of the request: URL-decode the "data" string, decrypt it, then parse
                    // the inner JSON holding status and message.
                    JSONObject jsonObjectData = new JSONObject(UTILS.AES256Decryption(URLDecoder.decode(jsonObject.getString("data"), "UTF-8")));
                    int status = jsonObjectData.getInt("status");
                    String strMessage = jsonObjectData.getString("message");
                    // On status 200 the edit state, shared model and map are reset before going
                    // back.
                    if (status == 200) {
                        //successfully
                        isEditMode = false;
                        beforeEditGeopoint = null;
                        beforeEditRadius = 0;
                        beforeEditDropDownPosition = 0;
                        Constance.selectedGeofenceModel = new GeofenceModel();
                        googleMap.clear();
                        seekBarRadiusChange.setProgress(0);
                        linearLayoutSeekbarRadius.setVisibility(View.GONE);
                        linearLayoutAddCircle.setVisibility(View.INVISIBLE);
                        linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                        getActivity().onBackPressed();
                    } else {
                        // Any other status shows the server's message and keeps the edit state, so
                        // the user can try again.
                        Toast.makeText(getContext(), strMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap loadedMap) {
        // From here googleMap is non-null, which the seek bar and marker handlers depend on.
        googleMap = loadedMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);


        //** Tracker marker
        double trackerLatitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLatitude());
        double trackerLongitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLongitude());
        trackerPoint = new LatLng(trackerLatitude, trackerLongitude);

        //** Circle Marker
        double geoLatitude = Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[1]);
        double geoLongitude = Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[0]);
        circlePoint = new LatLng(geoLatitude, geoLongitude);

        // ** Radius
        // The stored radius is in kilometres and is kept here in whole metres. "0.25" gives 250.
        // The int cast truncates, so "0.3456" gives 345.
        radius = (int) ((Float.parseFloat(Constance.selectedGeofenceModel.getParam().split(",")[2])) * 1000);

        // ** to add the green tracker on map
        MarkerOptions trackerMarkerOptions = new MarkerOptions();
        trackerMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green));
        trackerMarkerOptions.position(trackerPoint);
        trackerMarkerOptions.draggable(false);
        // The tracker marker is never made draggable, so only the centre marker can reach
        // onMarkerDragEnd.
        trackerMarker = googleMap.addMarker(trackerMarkerOptions);

        MarkerOptions markerOptions = new MarkerOptions();
        // The centre marker shows the geofence name as a rendered text bitmap instead of a pin.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(UTILS.textAsBitmap(getString(R.string.name_title) + " : " + Constance.selectedGeofenceModel.getCommentName(), 40, Color.BLACK)));
        markerOptions.position(circlePoint);
        markerOptions.draggable(false);
        circleMarker = googleMap.addMarker(markerOptions);


        InfoWindow.MarkerSpecification markerSpecification = new InfoWindow.MarkerSpecification((int) getResources().getDimension(R.dimen.marker_offset_x), (int) getResources().getDimension(R.dimen.marker_offset_y));
        // Bound to this centre marker and toggled from onMarkerClick outside edit mode.
        circleEditInfoWindow = new InfoWindow(circleMarker, markerSpecification, new CustomInfoWindowForCircleFragment(position));

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMarkerDragListener(this);

        // Centres on the geofence at zoom level 19.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(circlePoint, 19));

        // Draws the circle through onProgressChanged; that happens only if radius differs from the
        // current progress and is at least DEFAULT_RADIUS.
        seekBarRadiusChange.setProgress(radius);
    }


    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Redraws the circle around the dropped position with the current radius. Later seek bar
     * changes read circleMarker.getPosition, which by then equals this point, so both paths agree
     * on the centre.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (circle != null) {
            circle.remove();
        }
        CircleOptions circleOptions = new CircleOptions().fillColor(Color.parseColor("#330000ff"))
                .strokeWidth(2).strokeColor(Color.BLUE).radius(radius)
                .center(marker.getPosition());
        circle = googleMap.addCircle(circleOptions);
        // Locale.UK keeps '.' as the decimal separator whatever the device locale; coordinates
        // show four decimals.
        textViewLocation.setText(getString(R.string.location) + " " + String.format(Locale.UK, "%.4f", marker.getPosition().latitude) + "," + String.format(Locale.UK, "%.4f", marker.getPosition().longitude));
        // The field shows kilometres: 350 appears as "0.35".
        editTextRadius.setText(String.valueOf((double) radius / 1000));

    }

    /**
     * Every radius change ends here, from a user drag or from any setProgress call, since fromUser
     * is not checked.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // Values below DEFAULT_RADIUS are ignored: radius and the drawn circle stay unchanged.
        if (progress >= DEFAULT_RADIUS) {
            if (circle != null) {
                circle.remove();
            }
            CircleOptions circleOptions = new CircleOptions().fillColor(Color.parseColor("#330000ff"))
                    .strokeWidth(2).strokeColor(Color.BLUE).radius(progress)
                    .center(circleMarker.getPosition());
            // The new circle is centred on the marker's current position, not on circlePoint.
            circle = googleMap.addCircle(circleOptions);
            radius = progress;
            textViewLocation.setText(getString(R.string.location) + " " + String.format(Locale.UK, "%.4f", circleMarker.getPosition().latitude) + "," + String.format(Locale.UK, "%.4f", circleMarker.getPosition().longitude));
            editTextRadius.setText(String.valueOf((double) radius / 1000));
        }
    }

    /**
     * Starting a drag hides the keyboard and the cursor so the field is not edited at the same
     * time.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        editTextRadius.setCursorVisible(false);
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * After a drag the radius rarely matches a preset, so the spinner goes back to the prompt;
     * position 0 leaves radius alone.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        spinnerRadiusRange.setSelection(0);
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean consumed;
        // Any marker, the tracker's included, toggles the centre marker's info window; returning
        // true stops the map's default click behaviour.
        if (isEditMode == false) {

            if (circleEditInfoWindow != null)
                infoWindowManager.toggle(circleEditInfoWindow, true);

            consumed = true;
        } else {

            // In edit mode, false lets the map handle the click in its default way.
            consumed = false;
        }
        return consumed;
    }
}
