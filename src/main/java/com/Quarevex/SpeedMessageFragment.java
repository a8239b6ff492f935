/*
 * Shows one stored fence on an osmdroid map and lets the user edit or delete it through the info
 * window of its marker. initialization() rebuilds the whole map each time the fragment becomes
 * visible, reading the fence from the shared Constance.selectedGeofenceModel and the tracker from
 * Constance.mDriverList. The edit and delete calls send an encrypted form field and get their
 * replies in onTaskComplete, where the request code picks the branch. A successful edit or delete,
 * and the back action, all reset the shared selection, close the window, clear the overlays and
 * switch TabFourActivity.viewPager to page index 2.
 */
package com.Quarevex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class SpeedMessageFragment extends Fragment implements View.OnClickListener, TaskListener {

    /**
     * Index into Constance.mDriverList, copied from Constance.selectedTrackerPosition on each
     * initialization; both requests use it to pick the server host and the tracking user name.
     */
    public int position;

    VolleyCommonTwo volleyCommonTwo;
    /**
     * Root view from onCreateView; it stays null until then, which setUserVisibleHint checks, and
     * its window token is used to hide the keyboard.
     */
    View view;
    String url;

    TextView textViewBack;
    MapView mapView;

    MarkerInfoWindow infoWindow;
    EditText editTextName, editTextAlert;
    ImageView imageViewEditFence, imageViewDeleteFence;
    TextView textViewName, textViewEmail, textViewParam;
    ScrollView scrollViewEditWindow;
    LinearLayout linearLayoutInfoWindow;
    Button buttonSet, buttonCancel;

    //Map related
    private MapController mapController;

    public SpeedMessageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Passing this as the listener routes every reply to onTaskComplete along with the request
        // code given to makeStringRequest; the cast needs the host to be a TabFourActivity.
        volleyCommonTwo = new VolleyCommonTwo(this, (TabFourActivity) getActivity());

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_speed_message, container, false);
        return view;
    }

    /**
     * The map is built only when a visible hint arrives after the view exists; a hint that comes
     * before onCreateView does nothing.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && view != null) { // fragment is visible
            initialization();
        }
    }

    /**
     * Sends the trimmed name and alert fields with the unchanged options, fence id, user id and
     * tracker user name. The JSON text is encrypted with UTILS.AES256Encryption and then
     * URL-encoded as UTF-8 into the single "data" field. Request code 216 sends the reply to the
     * edit branch of onTaskComplete. On a JSON or encoding error the trace is printed and no
     * request goes out.
     */
    private void callEditFenceInfoAPI() {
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

            HashMap<String, String> map = new HashMap<>();
            map.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));

            volleyCommonTwo.makeStringRequest(map, 216, url, true);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete needs only the fence id and type, sent to the same endpoint; request code 214 selects
     * the delete branch of onTaskComplete.
     */
    private void callDeleteFenceAPI() {
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ids", Constance.selectedGeofenceModel.getId());
            jsonObject.put("type", "delete_single_fence_data");


            HashMap<String, String> map = new HashMap<>();
            map.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));

            volleyCommonTwo.makeStringRequest(map, 214, url, true);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches unwrap the reply the same way: read "data", URL-decode it, decrypt it and
     * parse the result. Status 200 means success, and any other status shows the server's message
     * in a toast. A null response is ignored, and parse errors are only printed, so the screen
     * stays as it was.
     */
    @Override
    public void onTaskComplete(String response, int requestCode) {

        if (requestCode == 214) {
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    String encryptedData = URLDecoder.decode(object.getString("data"), "UTF-8");
                    String json = UTILS.AES256Decryption(encryptedData);
                    JSONObject decryptedObject = new JSONObject(json);
                    int status = decryptedObject.getInt("status");
                    String message = decryptedObject.getString("message");
                    if (status == 200) {
                        // Replacing the model with an empty one clears the shared selection, and
                        // clearing the overlays leaves no markers behind for the next visit.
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
            }
        } else if (requestCode == 216) {
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    String encryptedData = URLDecoder.decode(object.getString("data"), "UTF-8");
                    String json = UTILS.AES256Decryption(encryptedData);
                    JSONObject decryptedObject = new JSONObject(json);
                    int status = decryptedObject.getInt("status");
                    String message = decryptedObject.getString("message");
                    if (status == 200) {
                        // The edit form's text fields may still hold focus, so the keyboard is
                        // hidden before leaving the page.
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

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
            }
        }
    }

    /**
     * Order matters here: old overlays go first, then the map is configured, both markers and the
     * info window views are set up, the listeners are bound, and the map is centred. The selected
     * model must have a type and parseable last-latitude and last-longitude strings, otherwise
     * parseDouble or equalsIgnoreCase throws.
     */
    public void initialization() {

        position = Constance.selectedTrackerPosition;

        textViewBack = view.findViewById(R.id.textViewBack);

        mapView = view.findViewById(R.id.mapView);
        // What an earlier visit left on the map (another fence's markers, info window) goes.
        InfoWindow.closeAllInfoWindowsOn(mapView);
        mapView.getOverlays().clear();

        // osmdroid sends this user agent with its tile downloads; the app's package name is used.
        Configuration.getInstance().setUserAgentValue(getContext().getPackageName());
        mapView.setBuiltInZoomControls(true);
        mapController = (MapController) mapView.getController();
        mapController.setZoom(19);

        mapView.setUseDataConnection(true);
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);

        final double latitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLatitude());
        final double longitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLongitude());

        Resources resources = getResources();

        Drawable fenceIcon;
        // The match ignores case, so "speed" or "SPEED" also gets the speed icon; every other type
        // gets the message icon.
        if (Constance.selectedGeofenceModel.getType().equalsIgnoreCase("Speed")) {
            fenceIcon = resources.getDrawable(R.drawable.icn_fence_speed);
        } else {
            fenceIcon = resources.getDrawable(R.drawable.icn_fence_message);
        }

        Drawable centerIcon = resources.getDrawable(R.drawable.pin_green);

        // Marks Constance.D_lat/D_lon with a green pin; with a null info window, tapping it opens
        // no bubble.
        Marker currentLocationMarker = new Marker(mapView);
        currentLocationMarker.setPosition(new GeoPoint(Constance.D_lat, Constance.D_lon));
        currentLocationMarker.setIcon(centerIcon);
        currentLocationMarker.setInfoWindow(null);
        // With a centre-bottom anchor, the pin's tip sits on the point.
        currentLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        mapView.getOverlays().add(currentLocationMarker);

        Marker fenceMarker = new Marker(mapView);
        fenceMarker.setPosition(new GeoPoint(latitude, longitude));
        fenceMarker.setIcon(fenceIcon);
        fenceMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        // The views below are looked up through infoWindow.getView(), the layout the base class
        // inflated and shows, not the separate view field inside MyInfoWindow.
        infoWindow = new MyInfoWindow(R.layout.speed_message_edit_window, mapView);
        fenceMarker.setInfoWindow(infoWindow); //set InfoWindow

        linearLayoutInfoWindow = infoWindow.getView().findViewById(R.id.linearLayoutInfoWindow);
        scrollViewEditWindow = infoWindow.getView().findViewById(R.id.scrollViewEditWindow);
        textViewName = infoWindow.getView().findViewById(R.id.textViewName);
        textViewEmail = infoWindow.getView().findViewById(R.id.textViewEmail);
        textViewParam = infoWindow.getView().findViewById(R.id.textViewParam);
        imageViewEditFence = infoWindow.getView().findViewById(R.id.imageViewEditFence);
        imageViewDeleteFence = infoWindow.getView().findViewById(R.id.imageViewDeleteFence);
        editTextName = infoWindow.getView().findViewById(R.id.editTextName);
        editTextAlert = infoWindow.getView().findViewById(R.id.editTextAlert);
        buttonSet = infoWindow.getView().findViewById(R.id.buttonSet);
        buttonCancel = infoWindow.getView().findViewById(R.id.buttonCancel);

        // Labels and edit fields both start from the model; the options are shown but cannot be
        // edited, so an edit sends them back unchanged.
        textViewName.setText(Constance.selectedGeofenceModel.getCommentName());
        textViewEmail.setText(Constance.selectedGeofenceModel.getEmailOrNumber());
        textViewParam.setText(Constance.selectedGeofenceModel.getOptions());

        editTextName.setText(Constance.selectedGeofenceModel.getCommentName());
        editTextAlert.setText(Constance.selectedGeofenceModel.getEmailOrNumber());

        //Initially
        linearLayoutInfoWindow.setVisibility(View.VISIBLE);
        scrollViewEditWindow.setVisibility(View.GONE);

        //Custom info window actions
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
                // Without a network the dialog is shown and no delete request is sent.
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
                // The edit request is sent only when a network is available; otherwise the same
                // alert dialog is shown.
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

                // The qualified name is needed because the onClick parameter named view hides the
                // field.
                InputMethodManager imm = (InputMethodManager) SpeedMessageFragment.this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(SpeedMessageFragment.this.view.getWindowToken(), 0);

                linearLayoutInfoWindow.setVisibility(View.VISIBLE);
                scrollViewEditWindow.setVisibility(View.GONE);
            }
        });

        // The fence marker is added after the location pin, so it draws on top.
        mapView.getOverlays().add(fenceMarker);


        // The map centres on the fence, not on the current location, at the zoom of 19 set above.
        mapController.setCenter(new GeoPoint(latitude, longitude));
        mapView.invalidate();


        // The listener is set again on each visit; onClick tells the views apart by id.
        textViewBack.setOnClickListener(SpeedMessageFragment.this);
    }

    /**
     * Back does the same reset as a successful edit: hide the keyboard, clear the shared
     * selection, close the window, clear the overlays and return to page index 2.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.textViewBack) {

            InputMethodManager imm = (InputMethodManager) this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);

            Constance.selectedGeofenceModel = new GeofenceModel();
            infoWindow.close();
            mapView.getOverlays().clear();

            TabFourActivity.viewPager.setCurrentItem(2, false);
        }
    }

    /**
     * The empty onOpen skips the base class's filling of title and description, so the content
     * bound in initialization stays in place.
     */
    class MyInfoWindow extends MarkerInfoWindow {

        MapView mapView;
        View view;

        /**
         * super receives the layout that getView() returns and the map shows; the extra inflation
         * below goes only into this class's own view field.
         */
        public MyInfoWindow(int layoutResId, MapView mapView) {
            super(layoutResId, mapView);
            view = LayoutInflater.from(getActivity()).inflate(layoutResId, null);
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
}
