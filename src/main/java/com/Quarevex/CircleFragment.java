/*
 * Shows one saved circular geofence on an osmdroid map beside the tracker's last position, and
 * lets the user rename it, change its alert contact, move it, resize it or delete it.
 * initialization rebuilds the whole screen from Constance.selectedGeofenceModel each time the page
 * becomes visible, parsing the center and radius from the fence's param string. The radius is kept
 * in the field radius, in meters, and is driven through the seek bar: the spinner, the typed
 * kilometre value and the edit cancels all set the progress, and onProgressChanged redraws the
 * circle and updates the text fields. Edits stay on the device until one of three requests is
 * posted to the tracker's server. onTaskComplete matches each reply by request code and, on status
 * 200, clears the selection and returns the pager to item 2.
 */
package com.Quarevex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.Lansato.TaskListener;
import com.Lansato.VolleyCommonTwo;
import com.constance.Constance;
import com.constance.UTILS;
import com.model.GeofenceModel;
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
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Implements TaskListener so VolleyCommonTwo can pass server replies to onTaskComplete; its own
 * onClick and onProgressChanged serve every button and the seek bar registered with this.
 */
public class CircleFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TaskListener {

    ImageView imageViewCloseEdit, imageViewDeleteCircle, imageViewEditCircle, imageViewSaveCircle, imageViewAddCircle, imageViewEditFence, imageViewDeleteFence;
    TextView textViewParamTitle, textViewBack, textViewName, textViewEmail, textViewParam, textViewLocation, textViewAddCircleSave, textViewAddCircleCancel, textViewDeleteCircleSave, textViewDeleteCircleCancel, textViewEditCircleSave, textViewEditCircleCancel;
    View view;
    /**
     * Smallest radius in meters that gets drawn. Seek bar progress below it leaves the map
     * unchanged, and a typed value below it is refused and the field reset.
     */
    static final int DEFAULT_RADIUS = 30;
    private MapController mapController;
    MapView mapView;
    LinearLayout linearLayoutDeleteCircle, linearLayoutEditCircle, linearLayoutSeekbarRadius, linearLayoutInfoWindow, linearLayoutAddCircle;
    Drawable circleDrawable, trackDrawable;
    SeekBar seekBarRadiusChange;
    Spinner spinnerRadiusRange;
    Polygon circle;
    Marker circleMarker, trackerMarker;
    EditText editTextRadius, editTextName, editTextAlert;
    /**
     * Current fence radius in meters, written by onProgressChanged and by the preset spinner. The
     * text field shows it in kilometres, so 250 becomes "0.25", and the save request sends radius
     * / 1000d.
     */
    int radius;
    /**
     * circlePoint is the fence center parsed from its param string and trackerPoint is the
     * tracker's last reported position. beforeEditGeopoint is the marker position captured when
     * dragging is enabled, so close or cancel can put it back.
     */
    GeoPoint circlePoint, trackerPoint, beforeEditGeopoint;
    /**
     * False while the circle shows its name label and info window. The first tap on the edit icon
     * sets it, and only a later tap opens the radius controls and makes the marker draggable.
     */
    boolean isEditMode = false;
    MarkerInfoWindow infoWindow;
    ScrollView scrollViewEditWindow;
    Button buttonSet, buttonCancel;
    VolleyCommonTwo volleyCommonTwo;
    /**
     * position is the tracker index into Constance.mDriverList used to build request URLs. The
     * beforeEdit values hold the radius and spinner index captured together with
     * beforeEditGeopoint.
     */
    int position, beforeEditRadius, beforeEditDropDownPosition = 0;
    String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing this as the listener routes every reply to onTaskComplete; the cast requires the
        // host activity to be a TabFourActivity.
        volleyCommonTwo = new VolleyCommonTwo(this, (TabFourActivity) getActivity());
        view = inflater.inflate(R.layout.edit_circle_fence_fragment, container, false);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on every switch to this page, but only once the layout exists: a hint that arrives
        // before onCreateView is skipped, because initialization finds all its views through view.
        if (isVisibleToUser && view != null) {
            initialization();
        }
    }

    /**
     * Rebuilds the screen from scratch on each visit: it reads the selected fence, resets the map
     * and toolbar, wires every listener again, then sets the seek bar so that onProgressChanged
     * draws the circle. Earlier edit state is dropped, except the beforeEdit snapshot fields.
     */
    public void initialization() {
        // Cached here so the later API calls address the server of the tracker that was selected
        // when the page opened.
        position = Constance.selectedTrackerPosition;
        textViewBack = view.findViewById(R.id.textViewBack);
        mapView = view.findViewById(R.id.mapView);
        // What an earlier visit left on the map (another fence's circle, markers, info window) goes.
        InfoWindow.closeAllInfoWindowsOn(mapView);
        mapView.getOverlays().clear();
        isEditMode = false;
        // osmdroid sends this value as the user agent when it downloads map tiles, so it is set
        // before the map loads any.
        Configuration.getInstance().setUserAgentValue(getContext().getPackageName());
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

        // Clicks on all of these land in onClick below, keyed by view id; the spinner and info
        // window controls use anonymous listeners instead.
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

        // Index 0 is the prompt entry; indices 1 to 4 map to 100, 200, 500 and 1000 m in
        // onItemSelected below.
        String[] radiusOptions = {getString(R.string.select), "100m", "200m", "500m", "1Km"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_list_item, radiusOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRadiusRange.setAdapter(adapter);

        // Read-mode toolbar: only the edit icon shows, while delete and save are INVISIBLE and so
        // keep their space in the layout.
        imageViewAddCircle.setVisibility(View.GONE);
        imageViewCloseEdit.setVisibility(View.GONE);
        imageViewDeleteCircle.setVisibility(View.INVISIBLE);
        imageViewEditCircle.setVisibility(View.VISIBLE);
        imageViewSaveCircle.setVisibility(View.INVISIBLE);

        mapController = (MapController) mapView.getController();
        // Fixed zoom on entry; tiles may be fetched over the network, pinch zoom is on and the
        // built-in zoom buttons are hidden.
        mapController.setZoom(19);
        mapView.setUseDataConnection(true);
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);

        // The tracker's last coordinates arrive as strings; a value that is not a number throws
        // NumberFormatException here and ends initialization.
        double trackLatitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLatitude());
        double trackLongitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLongitude());
        trackerPoint = new GeoPoint(trackLatitude, trackLongitude);

        // param is "longitude,latitude,radius in km"
        double lat = Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[1]);
        double lng = Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[0]);
        circlePoint = new GeoPoint(lat, lng);
        // Kilometres to meters, truncated to int: a param ending in ",0.5" gives 500.
        radius = (int) (Float.parseFloat(Constance.selectedGeofenceModel.getParam().split(",")[2]) * 1000);
        Resources resources = getResources();
        circleDrawable = resources.getDrawable(R.drawable.pinred_new);
        trackDrawable = resources.getDrawable(R.drawable.pin_green);
        trackerMarker = new Marker(mapView);
        trackerMarker.setPosition(trackerPoint);
        trackerMarker.setIcon(trackDrawable);
        // With no info window, a tap on the tracker pin opens no bubble.
        trackerMarker.setInfoWindow(null);
        // The pin's bottom tip sits on the tracker position, while the circle marker below is
        // centered on the fence center.
        trackerMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        mapView.getOverlays().add(trackerMarker);
        circleMarker = new Marker(mapView);
        circleMarker.setPosition(circlePoint);
        circleMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);

        // In read mode the circle marker is drawn as a bitmap built by UTILS.textAsBitmap from the
        // name label, at size 40 in black, rather than as a pin; the first edit tap swaps it for
        // circleDrawable.
        circleMarker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), UTILS.textAsBitmap(getString(R.string.name_title) + " : " + Constance.selectedGeofenceModel.getCommentName(), 40, Color.BLACK)));
        // The info window is created anew on each initialization; the views looked up below belong
        // to it and are filled from the selected fence.
        infoWindow = new MyInfoWindow(R.layout.speed_message_edit_window, mapView);

        // Dragging stays off until a second tap on the edit icon. The listener is attached now so
        // that onMarkerDragEnd redraws the circle once dragging is enabled.
        circleMarker.setDraggable(false);
        circleMarker.setOnMarkerDragListener(new OnMarkerDragListenerDrawer());

        circleMarker.setInfoWindow(infoWindow);
        // These lookups go through getView(), the layout that the info window actually shows on
        // the map.
        linearLayoutInfoWindow = infoWindow.getView().findViewById(R.id.linearLayoutInfoWindow);
        scrollViewEditWindow = infoWindow.getView().findViewById(R.id.scrollViewEditWindow);
        textViewParamTitle = infoWindow.getView().findViewById(R.id.textViewParamTitle);
        textViewName = infoWindow.getView().findViewById(R.id.textViewName);
        textViewEmail = infoWindow.getView().findViewById(R.id.textViewEmail);
        textViewParam = infoWindow.getView().findViewById(R.id.textViewParam);
        imageViewEditFence = infoWindow.getView().findViewById(R.id.imageViewEditFence);
        imageViewDeleteFence = infoWindow.getView().findViewById(R.id.imageViewDeleteFence);
        editTextName = infoWindow.getView().findViewById(R.id.editTextName);
        editTextAlert = infoWindow.getView().findViewById(R.id.editTextAlert);
        buttonSet = infoWindow.getView().findViewById(R.id.buttonSet);
        buttonCancel = infoWindow.getView().findViewById(R.id.buttonCancel);

        textViewParamTitle.setText(getString(R.string.sent_on_title));
        textViewName.setText(Constance.selectedGeofenceModel.getCommentName());
        textViewEmail.setText(Constance.selectedGeofenceModel.getEmailOrNumber());
        // The options text shown here is the same value that callEditFenceInfoAPI later sends back
        // unchanged.
        textViewParam.setText(Constance.selectedGeofenceModel.getOptions());
        editTextName.setText(Constance.selectedGeofenceModel.getCommentName());
        editTextAlert.setText(Constance.selectedGeofenceModel.getEmailOrNumber());

        // The bubble starts in its read form; the pencil icon switches to the edit form and
        // buttonCancel switches back.
        linearLayoutInfoWindow.setVisibility(View.VISIBLE);
        scrollViewEditWindow.setVisibility(View.GONE);

        imageViewEditFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linearLayoutInfoWindow.setVisibility(View.GONE);
                scrollViewEditWindow.setVisibility(View.VISIBLE);
            }
        });

        imageViewDeleteFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion goes straight to the server as request 214; on success onTaskComplete
                // leaves the page.
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callDeleteFenceAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
            }
        });

        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the name and alert field values as request 216; the circle's position and
                // radius are not part of this request.
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callEditFenceInfoAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the fragment's root view, not the clicked button, to find the window whose
                // keyboard is hidden.
                InputMethodManager inputManager = (InputMethodManager) CircleFragment.this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(CircleFragment.this.view.getWindowToken(), 0);

                linearLayoutInfoWindow.setVisibility(View.VISIBLE);
                scrollViewEditWindow.setVisibility(View.GONE);
            }
        });

        // On Done the typed kilometre value becomes meters and is applied only from DEFAULT_RADIUS
        // up to 1000 m. For example "0.25" becomes 250 and moves the seek bar, "1.5" becomes 1500
        // and is refused with a toast, and "abc" counts as 0 and is reset to the current radius.
        editTextRadius.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int typedRadius;
                    try {
                        // The cast truncates: "0.1234" gives 123 meters.
                        typedRadius = (int) (Double.parseDouble(editTextRadius.getText().toString().trim()) * 1000);
                    } catch (NumberFormatException e) {
                        typedRadius = 0;
                    }
                    if (typedRadius < DEFAULT_RADIUS) {
                        // No number, or less than the seek bar draws: the radius stays as it was.
                        editTextRadius.setText(String.valueOf(radius / 1000d));
                    } else if (typedRadius <= 1000) {
                        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        radius = typedRadius;
                        editTextRadius.setCursorVisible(false);
                        // Setting the progress triggers onProgressChanged, which draws the circle
                        // and rewrites this field as radius / 1000d.
                        seekBarRadiusChange.setProgress(radius);
                        // A typed value need not match a preset, so the spinner returns to its
                        // prompt; position 0 leaves radius untouched in onItemSelected.
                        spinnerRadiusRange.setSelection(0);
                    } else {
                        editTextRadius.setText(String.valueOf(radius / 1000d));
                        Toast.makeText(getActivity(), getString(R.string.radius_up_one_km), Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false leaves the Done action unconsumed, so the editor's default
                // handling still runs.
                return false;
            }
        });

        editTextRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cursor shows only while the user types; the Done, spinner and seek bar paths
                // hide it again.
                editTextRadius.setCursorVisible(true);
            }
        });

        // A touch on the spinner closes the keyboard first; returning false lets the spinner still
        // open its list.
        spinnerRadiusRange.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager inputManager = (InputMethodManager) CircleFragment.this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(CircleFragment.this.view.getWindowToken(), 0);
                    editTextRadius.setCursorVisible(false);
                }
                return false;
            }
        });

        // Preset entries overwrite radius and push it to the seek bar, which redraws the circle.
        // Index 0 changes nothing, which is why the seek bar and typed input can reset the spinner
        // to 0 without undoing the radius they just set.
        spinnerRadiusRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position == 1) {
                    radius = 100;
                } else if (position == 2) {
                    radius = 200;
                } else if (position == 3) {
                    radius = 500;
                } else if (position == 4) {
                    radius = 1000;
                }
                if (position != 0) {
                    seekBarRadiusChange.setProgress(radius);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Only radii of exactly 0.1, 0.2, 0.5 or 1 km preselect a preset, and the selection feeds
        // back through onItemSelected with the same meter value; any other radius leaves the
        // prompt selected.
        if (Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[2]) == 0.1) {
            spinnerRadiusRange.setSelection(1);
        } else if (Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[2]) == 0.2) {
            spinnerRadiusRange.setSelection(2);
        } else if (Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[2]) == 0.5) {
            spinnerRadiusRange.setSelection(3);
        } else if (Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[2]) == 1) {
            spinnerRadiusRange.setSelection(4);
        }

        // The maximum of 1000 m matches the limit on typed values. Progress goes to 0 first
        // because SeekBar calls onProgressChanged only when the value changes, so the second call
        // redraws the circle even if the progress already equalled radius from an earlier visit.
        seekBarRadiusChange.setMax(1000);
        seekBarRadiusChange.setProgress(0);
        seekBarRadiusChange.setProgress(radius);
        mapController.setCenter(circlePoint);
        mapView.invalidate();
    }

    /**
     * One handler serves the toolbar icons and the confirm and cancel texts of the delete and edit
     * panels; the panels are hidden as either GONE or INVISIBLE.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Back: clears the selected fence, empties the map, returns the controls to read mode
            // and moves the pager to item 2 without animation; no request is sent.
            case R.id.textViewBack:
                InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                Constance.selectedGeofenceModel = new GeofenceModel();
                isEditMode = false;
                infoWindow.close();
                mapView.getOverlays().clear();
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
                TabFourActivity.viewPager.setCurrentItem(2, false);
                break;
            // Re-creates the circle after a local delete: a new red-pin marker at circlePoint,
            // which textViewDeleteCircleSave restored from the fence's stored param.
            case R.id.imageViewAddCircle:
                imageViewAddCircle.setVisibility(View.GONE);
                imageViewCloseEdit.setVisibility(View.VISIBLE);
                imageViewDeleteCircle.setVisibility(View.VISIBLE);
                imageViewEditCircle.setVisibility(View.VISIBLE);
                imageViewSaveCircle.setVisibility(View.VISIBLE);
                // The new marker is not added to the overlays here; onProgressChanged adds
                // circleMarker together with the circle.
                circleMarker = new Marker(mapView);
                circleMarker.setPosition(circlePoint);
                circleMarker.setIcon(circleDrawable);
                circleMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                circleMarker.setInfoWindow(null);
                circleMarker.setDraggable(false);
                circleMarker.setOnMarkerDragListener(new OnMarkerDragListenerDrawer());
                mapController.setCenter(circlePoint);
                seekBarRadiusChange.setOnSeekBarChangeListener(this);
                // The delete set the progress to 0, so this call changes the value and triggers
                // onProgressChanged, which draws both; a radius below DEFAULT_RADIUS would leave
                // them off the map.
                seekBarRadiusChange.setProgress(radius);
                seekBarRadiusChange.setMax(1000);
                break;
            // Leaves edit mode: puts back the name label and the info window and, if a snapshot
            // was taken, the position, radius and spinner entry from before dragging was enabled.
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
                if (beforeEditGeopoint != null) {
                    // Without a snapshot, as when edit mode was entered but dragging was never
                    // enabled, the marker stays where it is.
                    circleMarker.setPosition(beforeEditGeopoint);
                }

                circleMarker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), UTILS.textAsBitmap(getString(R.string.name_title) + " : " + Constance.selectedGeofenceModel.getCommentName(), 40, Color.BLACK)));
                circleMarker.setInfoWindow(infoWindow);
                circleMarker.setDraggable(false);
                if (beforeEditGeopoint != null) {
                    mapController.animateTo(beforeEditGeopoint);
                }
                // The same 0-then-value pair as in initialization, so the circle is redrawn around
                // the restored position even when the radius did not change.
                seekBarRadiusChange.setProgress(0);
                seekBarRadiusChange.setProgress(beforeEditRadius);
                spinnerRadiusRange.setSelection(beforeEditDropDownPosition);
                mapView.invalidate();
                break;
            // Opens the delete confirmation panel only; nothing leaves the map until
            // textViewDeleteCircleSave.
            case R.id.imageViewDeleteCircle:
                linearLayoutAddCircle.setVisibility(View.GONE);
                linearLayoutDeleteCircle.setVisibility(View.VISIBLE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                break;
            // Local delete: the circle and its marker leave the map, the radius field is cleared
            // and the add icon appears in place of the edit controls. The server is not told.
            case R.id.textViewDeleteCircleSave:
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
                mapView.getOverlays().remove(circle);
                mapView.getOverlays().remove(circleMarker);
                mapView.invalidate();
                double trackLatitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLatitude());
                double trackLongitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLongitude());
                trackerPoint = new GeoPoint(trackLatitude, trackLongitude);

                // Center and radius are read back from the stored param, discarding any dragged or
                // resized values, so imageViewAddCircle recreates the fence where it was last
                // saved.
                double lat = Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[1]);
                double lng = Double.parseDouble(Constance.selectedGeofenceModel.getParam().split(",")[0]);
                circlePoint = new GeoPoint(lat, lng);
                radius = (int) (Float.parseFloat(Constance.selectedGeofenceModel.getParam().split(",")[2]) * 1000);
                break;
            case R.id.textViewDeleteCircleCancel:
                linearLayoutDeleteCircle.setVisibility(View.INVISIBLE);
                break;
            // Two steps: the first tap enters edit mode and shows the red pin in place of the name
            // label. Each later tap takes a new snapshot into the beforeEdit fields and opens the
            // radius panel with a draggable marker.
            case R.id.imageViewEditCircle:
                infoWindow.close();
                if (!isEditMode) {
                    imageViewAddCircle.setVisibility(View.GONE);
                    imageViewCloseEdit.setVisibility(View.VISIBLE);
                    imageViewDeleteCircle.setVisibility(View.VISIBLE);
                    imageViewEditCircle.setVisibility(View.VISIBLE);
                    imageViewSaveCircle.setVisibility(View.VISIBLE);
                    circleMarker.setIcon(circleDrawable);
                    mapView.invalidate();
                    isEditMode = true;
                } else {
                    // Snapshot used by imageViewCloseEdit and textViewEditCircleCancel to undo the
                    // drag and resize.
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
            // Only locks editing on the device; the moved position and new radius stay in
            // circleMarker and radius until imageViewSaveCircle sends them.
            case R.id.textViewEditCircleSave:
                circleMarker.setDraggable(false);
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                break;
            // Puts back the snapshot taken by the edit tap that opened this panel, including the
            // spinner entry, and pans the map to the old position.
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
            // Saves the current marker position and radius to the server as request 217.
            case R.id.imageViewSaveCircle:
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callSaveEditFenceAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the fence for any progress of at least DEFAULT_RADIUS, whether it comes from the
     * user, the spinner, typed input or code. The marker is removed and added after the new circle
     * so it is drawn above the fill; then radius, the location label and the kilometre field
     * follow, so progress 420 shows "0.42".
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (progress >= DEFAULT_RADIUS) {
            mapView.getOverlays().remove(circle);
            mapView.getOverlays().remove(circleMarker);
            circle = new Polygon();
            // A translucent fill with an opaque outline 2 pixels wide; onMarkerDragEnd draws the
            // circle with the same style.
            circle.setFillColor(Color.parseColor("#330000ff"));
            circle.setStrokeColor(Color.parseColor("#FF0000FF"));
            circle.setStrokeWidth(2);
            circle.setPoints(Polygon.pointsAsCircle(circleMarker.getPosition(), progress));
            mapView.getOverlays().add(circle);
            mapView.getOverlays().add(circleMarker);
            mapView.invalidate();
            radius = progress;
            // Locale.UK keeps a dot as the decimal separator on any device locale; coordinates
            // show four decimals, such as "12.3457,45.6789" after the label.
            textViewLocation.setText(getString(R.string.location) + " " + String.format(Locale.UK, "%.4f", circleMarker.getPosition().getLatitude()) + "," + String.format(Locale.UK, "%.4f", circleMarker.getPosition().getLongitude()));
            editTextRadius.setText(String.valueOf(radius / 1000d));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        editTextRadius.setCursorVisible(false);
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        spinnerRadiusRange.setSelection(0);
    }

    /**
     * Only the end of a drag does work: the circle is rebuilt at the new marker position with the
     * current radius, the map pans there and the labels update. Start and drag are empty, so the
     * old circle stays in place while the marker moves.
     */
    class OnMarkerDragListenerDrawer implements Marker.OnMarkerDragListener {
        @Override
        public void onMarkerDragStart(Marker marker) {
        }

        @Override
        public void onMarkerDrag(Marker marker) {
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            mapView.getOverlays().remove(circle);
            mapView.getOverlays().remove(circleMarker);
            circle = new Polygon();
            circle.setFillColor(Color.parseColor("#330000ff"));
            circle.setStrokeColor(Color.parseColor("#FF0000FF"));
            circle.setStrokeWidth(2);
            circle.setPoints(Polygon.pointsAsCircle(marker.getPosition(), radius));
            mapView.getOverlays().add(circle);
            mapView.getOverlays().add(circleMarker);
            mapController.animateTo(marker.getPosition());
            textViewLocation.setText(getString(R.string.location) + " " + String.format(Locale.UK, "%.4f", marker.getPosition().getLatitude()) + "," + String.format(Locale.UK, "%.4f", marker.getPosition().getLongitude()));
            editTextRadius.setText(String.valueOf(radius / 1000d));
        }
    }

    /**
     * An info window whose contents the fragment fills itself. onOpen is left empty, so
     * MarkerInfoWindow does not fill the layout from the marker's title and snippet, and the texts
     * set in initialization remain.
     */
    class MyInfoWindow extends MarkerInfoWindow {
        View view;
        MapView mapView;

        /**
         * super inflates layoutResId into the window that is shown on the map; that instance is
         * what getView() returns to initialization.
         */
        public MyInfoWindow(int layoutResId, MapView mapView) {
            super(layoutResId, mapView);
            view = LayoutInflater.from(getActivity()).inflate(layoutResId, null);
            this.mapView = mapView;
        }

        @Override
        public void onClose() {
            super.onClose();
        }

        @Override
        public void onOpen(Object item) {
        }
    }

    /**
     * Posts the edited name and alert contact as request 216, with the fence's options unchanged,
     * its id, the user id and the tracker's tracking name. The JSON goes through
     * UTILS.AES256Encryption and URL encoding and is sent as the single parameter "data".
     */
    private void callEditFenceInfoAPI() {
        // All three calls use the same endpoint on the selected tracker's server; the "type" field
        // selects the operation.
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fence_name", editTextName.getText().toString().trim());
            jsonObject.put("email", editTextAlert.getText().toString().trim());
            jsonObject.put("parameters", Constance.selectedGeofenceModel.getOptions());
            jsonObject.put("fence_id", Constance.selectedGeofenceModel.getId());
            jsonObject.put("loginuser_id", Constance.userId);
            jsonObject.put("type", "editmap_for_single");
            jsonObject.put("trackinguname", Constance.mDriverList.get(position).getTrackinguname());
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(params, 216, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the fence by id as request 214; only the id and the operation type go in the
     * payload.
     */
    private void callDeleteFenceAPI() {
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ids", Constance.selectedGeofenceModel.getId());
            jsonObject.put("type", "delete_single_fence_data");
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(params, 214, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the new geometry as request 217, wrapped in the same way as the other two requests.
     */
    private void callSaveEditFenceAPI() {
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("row_id", Constance.selectedGeofenceModel.getId());
            // Built in the longitude,latitude,km order that initialization parses: a marker at
            // latitude 10.5, longitude 20.25 with radius 300 gives "20.25,10.5,0.3".
            jsonObject.put("params", circleMarker.getPosition().getLongitude() + "," + circleMarker.getPosition().getLatitude() + "," + radius / 1000d);
            jsonObject.put("type_edit", Constance.selectedGeofenceModel.getType());
            jsonObject.put("server_type", Constance.mDriverList.get(position).getTrackinguname());
            jsonObject.put("loginuser_id", Constance.userId);
            jsonObject.put("type", "editmappara_for_single");
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(params, 217, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each reply is a JSON object whose "data" string is URL-decoded and passed through
     * UTILS.AES256Decryption, giving JSON with "status" and "message". Status 200 clears the
     * selection and the map and moves the pager to item 2; any other status shows the message as a
     * toast. Null replies and other codes are ignored, and parse errors are only printed.
     */
    @Override
    public void onTaskComplete(String response, int requestCode) {
        if (requestCode == 214 && response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                String decryptString = jObject.getString("data");
                String value = UTILS.AES256Decryption(URLDecoder.decode(decryptString, "UTF-8"));
                JSONObject jsonObject = new JSONObject(value);
                int statusCode = jsonObject.getInt("status");
                String message = jsonObject.getString("message");
                if (statusCode == 200) {
                    // Delete succeeded: the fence is gone, so the page is left at once.
                    Constance.selectedGeofenceModel = new GeofenceModel();
                    infoWindow.close();
                    mapView.getOverlays().clear();
                    TabFourActivity.viewPager.setCurrentItem(2, false);
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 216 && response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                String decryptString = jObject.getString("data");
                String value = UTILS.AES256Decryption(URLDecoder.decode(decryptString, "UTF-8"));
                JSONObject jsonObject = new JSONObject(value);
                int statusCode = jsonObject.getInt("status");
                String message = jsonObject.getString("message");
                if (statusCode == 200) {
                    // Edit of name and contact succeeded: the keyboard opened by the bubble's edit
                    // form is hidden before leaving.
                    InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    Constance.selectedGeofenceModel = new GeofenceModel();
                    seekBarRadiusChange.setProgress(0);
                    infoWindow.close();
                    mapView.getOverlays().clear();
                    TabFourActivity.viewPager.setCurrentItem(2, false);
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 217 && response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                String decryptString = jObject.getString("data");
                String value = UTILS.AES256Decryption(URLDecoder.decode(decryptString, "UTF-8"));
                JSONObject jsonObject = new JSONObject(value);
                int statusCode = jsonObject.getInt("status");
                String message = jsonObject.getString("message");
                if (statusCode == 200) {
                    // Geometry save succeeded: the snapshot is cleared so the next fence opened
                    // here starts without values left from this one.
                    isEditMode = false;
                    beforeEditGeopoint = null;
                    beforeEditRadius = 0;
                    beforeEditDropDownPosition = 0;
                    Constance.selectedGeofenceModel = new GeofenceModel();
                    mapView.getOverlays().clear();
                    seekBarRadiusChange.setProgress(0);
                    linearLayoutSeekbarRadius.setVisibility(View.GONE);
                    linearLayoutAddCircle.setVisibility(View.INVISIBLE);
                    linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                    TabFourActivity.viewPager.setCurrentItem(2, false);
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
