/*
 * Lets the user place one draggable pin on a map, draw a circle around it and send it to the
 * server as a circular fence for the selected tracker. The radius, in metres, is shared by three
 * inputs: the seek bar, a spinner of presets and a text field that takes kilometres. Spinner and
 * text changes go through seekBarRadiusChange.setProgress, and onProgressChanged redraws the
 * circle and writes the radius back into the text. Dragging the pin redraws the circle at the new
 * spot. The add button needs googleMap from onMapReady, and the edit, save and cancel buttons need
 * circleMarker from the add button. A successful server reply resets this screen and the parent
 * fence screen, then removes this fragment.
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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quarezo.activity.TrackerActivity;
import com.prinenix.onlinetracking.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks, the map callback, seek bar changes, marker drags and network replies,
 * all through the interfaces listed here.
 */
public class DrawCircleOnGoogleMapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, SeekBar.OnSeekBarChangeListener, GoogleMap.OnMarkerDragListener, TaskListener {

    //Default Declaration
    View view;
    /**
     * Null until onMapReady runs.
     */
    GoogleMap googleMap;
    TextView textViewBack, textViewAddCircleCancel, textViewAddCircleSave, textViewDeleteCircleCancel, textViewDeleteCircleSave, textViewEditCircleCancel, textViewEditCircleSave;
    TextView textViewLocation;
    SeekBar seekBarRadiusChange;
    Spinner spinnerRadiusRange;
    ImageView imageViewAddCircle, imageViewDeleteCircle, imageViewEditCircle, imageViewSaveCircle;
    LinearLayout linearLayoutAddCircle, linearLayoutDeleteCircle, linearLayoutEditCircle, linearLayoutSeekbarRadius;
    EditText editTextRadius;
    /**
     * radius is in metres, the value sent to the server and drawn on the map. The before-edit
     * fields hold a snapshot that edit cancel restores.
     */
    int radius = DEFAULT_RADIUS, beforeEditRadius, beforeEditDropDownPosition = 0;
    LatLng beforeEditGeopoint;
    /**
     * locationMarker is the green pin at the stored location. circleMarker is the draggable red
     * pin at the circle's centre, created by the add button.
     */
    Marker locationMarker, circleMarker;
    /**
     * Smallest radius in metres. onProgressChanged draws nothing below it, so setProgress(0)
     * clears the radius without drawing.
     */
    static final int DEFAULT_RADIUS = 30;
    /**
     * Index into Constance.mDriverList for the tracker the fence is saved for.
     */
    int position;
    /**
     * Rebuilt on each save request.
     */
    String url = "";
    /**
     * At most one circle is on the map at a time; each redraw removes the previous one first.
     */
    Circle circle;
    VolleyCommonTwo volleyCommonTwo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_layout_draw_circle, container, false);
        // Replies come back to onTaskComplete on this fragment.
        volleyCommonTwo = new VolleyCommonTwo(DrawCircleOnGoogleMapFragment.this, getActivity());
        initialization();
        return view;
    }

    /*
     *  Function Name: initialization
     *  Description: Initializing All fragment elements
     */

    public void initialization() {
        // Read once, so the fence goes to whichever tracker was selected when the view was made.
        position = Constance.selectedTrackerPosition;
        textViewBack = view.findViewById(R.id.textViewBack);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMapDrawCircle);
        // The map arrives later through onMapReady; until then googleMap stays null.
        mapFragment.getMapAsync(this);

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

        // Index 0 is a placeholder that leaves the radius untouched. Indexes 1 to 4 match the
        // metre values in onItemSelected.
        String[] stringsRadiusRange = new String[]{
                getString(R.string.select),
                "100m",
                "200m",
                "500m",
                "1Km",
        };

        final ArrayAdapter<String> spinnerArrayAdapterRadius = new ArrayAdapter<>(
                getContext(), R.layout.spinner_list_item, stringsRadiusRange);
        spinnerArrayAdapterRadius.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRadiusRange.setAdapter(spinnerArrayAdapterRadius);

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

        editTextRadius.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Input is in kilometres. For example "0.25" becomes 250 m, which is accepted and
                // pushed to the seek bar. "1.5" becomes 1500 m, which is refused with a toast.
                // "0.02" becomes 20 m, which is refused silently, and the old radius is shown
                // again in both cases.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int radiusReal;
                    try {
                        // The cast truncates, so "0.0305" gives 30.5 m, which becomes 30.
                        radiusReal = (int) (Double.parseDouble(editTextRadius.getText().toString().trim()) * 1000);
                    } catch (NumberFormatException e) {
                        // An empty field or one that holds no number shows the last radius again.
                        editTextRadius.setText(String.valueOf((double) radius / 1000));
                        return false;
                    }
                    // Below DEFAULT_RADIUS the seek bar draws no circle, so such a radius is refused too.
                    if (radiusReal >= DEFAULT_RADIUS && radiusReal <= 1000) {
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        radius = radiusReal;
                        editTextRadius.setCursorVisible(false);
                        // Goes through onProgressChanged, which redraws the circle and rewrites
                        // the field in canonical form.
                        seekBarRadiusChange.setProgress(radius);
                        // A typed value need not match a preset, so the spinner goes back to its
                        // placeholder.
                        spinnerRadiusRange.setSelection(0);
                    } else {
                        editTextRadius.setText(String.valueOf((double) radius / 1000));
                        if (radiusReal > 1000)
                            Toast.makeText(getActivity(), getString(R.string.radius_up_one_km), Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false lets the normal IME handling run as well.
                return false;
            }
        });
        editTextRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextRadius.setCursorVisible(true);
            }
        });
        // Hides the keyboard when the spinner is touched. Returning false lets the spinner still
        // open.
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
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: choosing "500m" (index 3) sets radius to 500, then setProgress(500)
                // draws the circle. Index 0 changes nothing.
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
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts at 0. onItemSelected ignores that index, so no radius is applied at start.
        spinnerRadiusRange.setSelection(beforeEditDropDownPosition);
    }

    /*
     *  Function Name: onClick
     *  Description: onClick listeners
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewBack:
                // Resets the screen to its starting state before leaving, in case the same
                // fragment instance is shown again.
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Back may come before the map has been delivered.
                if (googleMap != null)
                    googleMap.clear();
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
                // Leaves through the activity's back handling.
                getActivity().onBackPressed();
                break;

            case R.id.imageViewAddCircle:
                linearLayoutAddCircle.setVisibility(View.VISIBLE);
                linearLayoutDeleteCircle.setVisibility(View.GONE);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinred_new));
                markerOptions.draggable(true);
                // The new pin starts at the same stored location as the green pin.
                markerOptions.position(new LatLng(Constance.D_lat, Constance.D_lon));
                // A second tap before save or cancel replaces the pin instead of leaving one behind.
                if (circleMarker != null)
                    circleMarker.remove();
                // Needs the map from onMapReady.
                circleMarker = googleMap.addMarker(markerOptions);

                editTextRadius.setEnabled(true);
                linearLayoutSeekbarRadius.setVisibility(View.VISIBLE);
                // The seek bar listener is attached only here. onProgressChanged reads
                // circleMarker, which is set just above.
                seekBarRadiusChange.setOnSeekBarChangeListener(this);
                // From 0 so that the circle is drawn around the new pin even if the bar is already there.
                seekBarRadiusChange.setProgress(0);
                seekBarRadiusChange.setProgress(DEFAULT_RADIUS);
                // The maximum is set after the 30 m progress. Android's default maximum of 100
                // already allows 30.
                seekBarRadiusChange.setMax(1000);
                break;

            case R.id.imageViewDeleteCircle:
                linearLayoutAddCircle.setVisibility(View.GONE);
                linearLayoutDeleteCircle.setVisibility(View.VISIBLE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                break;

            case R.id.imageViewEditCircle:
                // Snapshot for the edit cancel branch. circleMarker must already exist from the
                // add button.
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

            case R.id.imageViewSaveCircle:
                // call AddCircle Api
                if (UTILS.isNetworkAvailable(getActivity())) {
                    // The circle is uploaded only from this button; the add and edit save buttons
                    // just lock the local state.
                    callAddCircleFenceAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
                break;

            case R.id.textViewAddCircleCancel:
                linearLayoutAddCircle.setVisibility(View.INVISIBLE);
                // Removes the circle and pin made by the add button. The add button draws the
                // circle through setProgress(DEFAULT_RADIUS), so both exist here.
                circle.remove();
                circleMarker.remove();
                seekBarRadiusChange.setProgress(0);
                spinnerRadiusRange.setSelection(0);
                editTextRadius.setEnabled(false);
                textViewLocation.setText(getString(R.string.location));
                editTextRadius.setText("");
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                break;

            case R.id.textViewAddCircleSave:
                // Locks the pin and radius and swaps the add button for delete, edit and upload.
                circleMarker.setDraggable(false);
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                linearLayoutAddCircle.setVisibility(View.INVISIBLE);

                imageViewAddCircle.setVisibility(View.GONE);
                imageViewDeleteCircle.setVisibility(View.VISIBLE);
                imageViewEditCircle.setVisibility(View.VISIBLE);
                imageViewSaveCircle.setVisibility(View.VISIBLE);
                break;

            case R.id.textViewDeleteCircleCancel:
                linearLayoutDeleteCircle.setVisibility(View.INVISIBLE);
                break;

            case R.id.textViewDeleteCircleSave:
                linearLayoutDeleteCircle.setVisibility(View.GONE);
                // Clears the local circle only. No request is sent, and the buttons return to the
                // add state.
                circle.remove();
                circleMarker.remove();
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

            case R.id.textViewEditCircleCancel:
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                // Puts the pin back where it was before editing.
                circleMarker.setPosition(beforeEditGeopoint);
                // Setting 0 first makes the next call a real change, so onProgressChanged redraws
                // the circle at the restored position even if the bar already shows
                // beforeEditRadius.
                seekBarRadiusChange.setProgress(0);
                seekBarRadiusChange.setProgress(beforeEditRadius);
                spinnerRadiusRange.setSelection(beforeEditDropDownPosition);
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                circleMarker.setDraggable(false);
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(beforeEditGeopoint));
                break;

            // Keeps the edited pin and radius; nothing is sent until the upload button.
            case R.id.textViewEditCircleSave:
                circleMarker.setDraggable(false);
                editTextRadius.setEnabled(false);
                linearLayoutSeekbarRadius.setVisibility(View.GONE);
                linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void callAddCircleFenceAPI() {
        // The host comes from the selected tracker's record.
        url = "http://" +
                Constance.mDriverList.get(position).getServer() +
                "/webservices/v1/geofence_savekmldata.php";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", Constance.userId);
            jsonObject.put("track_id", "" + Constance.mDriverList.get(position).getId());
            jsonObject.put("trackinguname", Constance.mDriverList.get(position).getTrackinguname());
            // The fence type, text, options, name and e-mail come from static fields of
            // CreateNewFenceFragment, so that screen must have filled them before upload.
            jsonObject.put("fence_type", CreateNewFenceFragment.type);
            jsonObject.put("fence_text", CreateNewFenceFragment.typeText);
            jsonObject.put("options", CreateNewFenceFragment.option);
            jsonObject.put("fence_name", CreateNewFenceFragment.circleSelectedComment);
            jsonObject.put("email", CreateNewFenceFragment.circleEmail);
            jsonObject.put("message", "1");
            jsonObject.put("alarm", "5");
            // The order is longitude, latitude, then radius in kilometres. For example, a 250 m
            // radius gives "lon,lat,0.25".
            jsonObject.put("fence_para", circleMarker.getPosition().longitude + "," + circleMarker.getPosition().latitude + "," + radius / 1000.0);
            jsonObject.put("type", "insert_for_single");

            HashMap<String, String> map = new HashMap<>();
            // The JSON is encrypted, URL-encoded as UTF-8 and sent as the single form field
            // "data".
            map.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            // The 215 code is checked again in onTaskComplete to pick out this reply.
            volleyCommonTwo.makeStringRequest(map, 215, url, true);
        } catch (UnsupportedEncodingException e) {
            // When either exception is caught, no request is sent and the user sees nothing.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskComplete(String response, int requestCode) {
        // A null response or another request code is ignored.
        if (requestCode == 215 && response != null) {
            try {
                JSONObject mainObj;
                String decryptedString;
                mainObj = new JSONObject(response);
                // Reverses the request encoding: read "data", URL-decode it, decrypt it, then
                // parse the inner JSON.
                decryptedString = UTILS.AES256Decryption(URLDecoder.decode(mainObj.getString("data"), "UTF-8"));
                JSONObject object = new JSONObject(decryptedString);
                // Both "status" and "message" must be present, or a JSONException skips all
                // handling.
                int status = object.getInt("status");
                String message = object.getString("message");
                if (status == 200) {
                    // On success the parent fence screen's static views are reset too, so it is
                    // ready for a new fence.
                    CreateNewFenceFragment.linearLayoutContent.setVisibility(View.GONE);
                    CreateNewFenceFragment.textViewSave.setVisibility(View.GONE);
                    CreateNewFenceFragment.spinnerType.setSelection(0);
                    googleMap.clear();
                    seekBarRadiusChange.setProgress(0);
                    beforeEditDropDownPosition = 0;
                    editTextRadius.setEnabled(false);
                    linearLayoutSeekbarRadius.setVisibility(View.GONE);
                    linearLayoutAddCircle.setVisibility(View.INVISIBLE);
                    linearLayoutEditCircle.setVisibility(View.INVISIBLE);
                    imageViewAddCircle.setVisibility(View.VISIBLE);
                    imageViewDeleteCircle.setVisibility(View.GONE);
                    imageViewEditCircle.setVisibility(View.INVISIBLE);
                    imageViewSaveCircle.setVisibility(View.INVISIBLE);
                    ((TrackerActivity) getActivity()).removeFragment(DrawCircleOnGoogleMapFragment.this);
                } else {
                    // On failure the server's message is shown and the screen is left, keeping the
                    // current spinner choice as the starting selection.
                    beforeEditDropDownPosition = spinnerRadiusRange.getSelectedItemPosition();
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     *  Function Name: onMapReady
     *  Description: Google map callback
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored for the add, edit cancel, drag and reply code.
        this.googleMap = googleMap;

        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);

        MarkerOptions markerOptionsPin = new MarkerOptions();
        markerOptionsPin.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green));
        markerOptionsPin.position(new LatLng(Constance.D_lat, Constance.D_lon));
        // This pin is not set draggable, so drag callbacks come from circleMarker.
        locationMarker = this.googleMap.addMarker(markerOptionsPin);

        // One listener covers every marker on the map.
        this.googleMap.setOnMarkerDragListener(this);

        // Zoom 18 shows a close street-level view around the stored location.
        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Constance.D_lat, Constance.D_lon), 18));
    }

    /*
     *  Function Name: onProgressChanged
     *  Description: Seekbar callback
     */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Values under 30 m are ignored, so resetting to 0 leaves the last circle and text as they
        // are.
        if (progress >= DEFAULT_RADIUS) {
            if (circle != null) {
                circle.remove();
            }

            CircleOptions circleOptions = new CircleOptions();
            circleOptions.fillColor(Color.parseColor("#330000ff"));
            circleOptions.strokeWidth(2);
            circleOptions.strokeColor(Color.BLUE);
            circleOptions.radius(progress);
            // Uses the pin's current position, so the circle follows any earlier drag.
            circleOptions.center(circleMarker.getPosition());

            circle = googleMap.addCircle(circleOptions);
            // The seek bar is the point where all radius changes are finally applied.
            radius = progress;
            // Locale.UK forces a dot as the decimal separator, with four decimals, on any device
            // locale.
            textViewLocation.setText(getString(R.string.location) + " " + String.format(Locale.UK, "%.4f", circleMarker.getPosition().latitude) + "," + String.format(Locale.UK, "%.4f", circleMarker.getPosition().longitude));
            // Example: progress 250 shows "0.25", in the same kilometre unit the text field
            // accepts.
            editTextRadius.setText(String.valueOf((double) radius / 1000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        editTextRadius.setCursorVisible(false);
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A dragged value usually matches no preset, so the spinner returns to its placeholder.
        // The spinner listener ignores that index.
        spinnerRadiusRange.setSelection(0);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Only the end of a drag is handled; the circle stays at the old centre while the pin
        // moves.
        if (circle != null) {
            circle.remove();
        }

        CircleOptions circleOptions = new CircleOptions();
        circleOptions.fillColor(Color.parseColor("#330000ff"));
        circleOptions.strokeWidth(2);
        circleOptions.strokeColor(Color.BLUE);
        // Keeps the current radius and moves only the centre.
        circleOptions.radius(radius);
        circleOptions.center(marker.getPosition());

        circle = googleMap.addCircle(circleOptions);

        // Shows the new centre in the same format as onProgressChanged.
        textViewLocation.setText(getString(R.string.location) + " " + String.format(Locale.UK, "%.4f", marker.getPosition().latitude) + "," + String.format(Locale.UK, "%.4f", marker.getPosition().longitude));
        editTextRadius.setText(String.valueOf((double) radius / 1000));
    }
}
