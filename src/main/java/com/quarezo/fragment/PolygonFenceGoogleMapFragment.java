/*
 * Displays a saved polygon geofence on a Google map and lets the user drag its vertices and save
 * the new shape to the tracking server. The selected fence and tracker come from shared static
 * state in Constance. onCreateView reads the tracker index and starts the asynchronous map load.
 * onMapReady then parses the fence's coordinate string into polygonList and draws the tracker pin,
 * the polygon and a name label at the polygon's centroid. The edit, close and save buttons switch
 * between a read-only view and an edit mode with one draggable marker per vertex, keeping a copy
 * of the vertices so close can restore them. Save encodes the vertices back into the same
 * longitude,latitude string and posts it encrypted; on success onTaskComplete resets the shared
 * selection and leaves the screen.
 */
package com.quarezo.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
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
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.quarezo.customInfoWindow.InfoWindow;
import com.quarezo.customInfoWindow.InfoWindowManager;
import com.quarezo.customInfoWindow.MapInfoWindowFragment;
import com.model.GeofenceModel;
import com.prinenix.onlinetracking.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PolygonFenceGoogleMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener, TaskListener {

    View view;

    TextView textViewBack;

    private InfoWindowManager infoWindowManager;

    InfoWindow polygonEditInfoWindow;

    ImageView imageViewEditPolygon, imageViewCloseEdit, imageViewSavePolygon;

    GoogleMap googleMap;

    //polygon vars
    ArrayList<LatLng> polygonList = new ArrayList<>();
    /**
     * Polygon currently on the map; centroid and polygonArea read its points, so it must be drawn
     * before either is called.
     */
    Polygon polygon;
    /**
     * Text-label marker placed at the centroid outside edit mode; the info window is anchored to
     * it.
     */
    Marker polygonMarker;
    Marker trackerMarker;
    LatLng trackerPoint;
    /**
     * Index into Constance.mDriverList, read once when the view is created; it selects the server
     * for the save request.
     */
    int position;
    String url;
    VolleyCommonTwo volleyCommonTwo;

    /**
     * True from tapping edit until either close or a successful save; a second edit tap while true
     * only hides the info window.
     */
    boolean isEditMode = false;
    /**
     * Copy of polygonList taken on entering edit mode, so drags that change polygonList leave it
     * intact for the close button to restore.
     */
    ArrayList<LatLng> beforeEditPolygonList = new ArrayList<>();
    /**
     * Vertex index of the marker being dragged, read from its snippet at drag start.
     */
    int beforePosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_layout_polygon_fence_google, container, false);
        // Passes this fragment as the TaskListener so server responses arrive in onTaskComplete.
        volleyCommonTwo = new VolleyCommonTwo(this, getActivity());
        initialization();
        return view;
    }

    public void initialization() {
        position = Constance.selectedTrackerPosition;

        textViewBack = view.findViewById(R.id.textViewBack);

        // The map lives in a child MapInfoWindowFragment, which also supplies the manager for the
        // custom info windows; googleMap stays null until onMapReady runs.
        MapInfoWindowFragment mapFragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMapPolygonFence);
        mapFragment.getMapAsync(this);
        infoWindowManager = mapFragment.infoWindowManager();
        infoWindowManager.setHideOnFling(true);

        imageViewCloseEdit = view.findViewById(R.id.imageViewCloseEdit);
        imageViewEditPolygon = view.findViewById(R.id.imageViewEditPolygon);
        imageViewSavePolygon = view.findViewById(R.id.imageViewSavePolygon);

        //click events
        textViewBack.setOnClickListener(this);
        imageViewCloseEdit.setOnClickListener(this);
        imageViewEditPolygon.setOnClickListener(this);
        imageViewSavePolygon.setOnClickListener(this);

    }

    /**
     * Draws the tracker pin at trackerPoint; onMapReady sets that point, and close edit redraws
     * the pin after clearing the map.
     */
    private void addTrackerMarker() {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green));
        markerOptions.position(trackerPoint);
        trackerMarker = googleMap.addMarker(markerOptions);
    }

    /**
     * Replaces any previous polygon with one built from polygonList: a blue 2px outline and a blue
     * fill with alpha 0x33, so the map stays visible beneath it.
     */
    private void addPolygon() {
        if (polygon != null)
            polygon.remove();
        PolygonOptions options = new PolygonOptions();
        options.addAll(polygonList);
        options.strokeColor(Color.BLUE);
        options.strokeWidth(2);
        int fillColor = Color.parseColor("#330000ff");
        options.fillColor(fillColor);
        polygon = googleMap.addPolygon(options);
    }

    /**
     * Renders the fence's comment name as a bitmap icon through UTILS.textAsBitmap, so the name
     * shows on the map as the marker itself.
     */
    private void addPolygonMarker() {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(UTILS.textAsBitmap(getString(R.string.name_title) + " : " + Constance.selectedGeofenceModel.getCommentName(),
                40, Color.BLACK)));

        markerOptions.position(centroid());
        markerOptions.draggable(false);
        polygonMarker = googleMap.addMarker(markerOptions);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings settings = this.googleMap.getUiSettings();

        settings.setMapToolbarEnabled(false);

        // Latest tracker position is held as strings in the selected model; a non-numeric value
        // throws NumberFormatException here.
        double lat = Double.parseDouble(Constance.selectedGeofenceModel.getLastLatitude());
        double lon = Double.parseDouble(Constance.selectedGeofenceModel.getLastLongitude());

        trackerPoint = new LatLng(lat, lon);

        addTrackerMarker();

        // The parameter string is a flat list of alternating longitude and latitude values, so it
        // must hold an even count; e.g. "72.5,23.0,72.6,23.1" becomes the points (23.0, 72.5) and
        // (23.1, 72.6).
        String[] latLngStr = Constance.selectedGeofenceModel.getParam().split(",");

        polygonList = new ArrayList<>();
        for (int i = 0; i < latLngStr.length; ) {
            LatLng point = new LatLng(Double.parseDouble(latLngStr[i + 1]), Double.parseDouble(latLngStr[i]));
            polygonList.add(point);
            i = i + 2;
        }
        // Polygon before label: the label's position is computed from the drawn polygon.
        addPolygon();
        addPolygonMarker();

        int markerOffX = (int) getResources().getDimension(R.dimen.marker_offset_x);
        int markerOffY = (int) getResources().getDimension(R.dimen.marker_offset_y);
        InfoWindow.MarkerSpecification markerSpecification = new InfoWindow.MarkerSpecification(markerOffX, markerOffY);

        // One info window for the whole screen, bound to polygonMarker; marker clicks toggle it.
        polygonEditInfoWindow = new InfoWindow(polygonMarker, markerSpecification, new CustomInfoWindowForCircleFragment(position));

        this.googleMap.setOnMarkerClickListener(this);

        // Starts centred on the centroid at zoom level 19.
        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centroid(), 19));

        this.googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragStart(Marker marker) {
                // Only the vertex markers added in edit mode are draggable, and each carries its
                // vertex index as the snippet, so the snippet parses as an integer.
                beforePosition = Integer.parseInt(marker.getSnippet());
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

                // Replaces the dragged vertex in polygonList and rebuilds the polygon with the
                // same styling as addPolygon; the label marker is not redrawn because it was
                // removed when edit mode began.
                for (int i = 0; i < polygonList.size(); i++) {
                    if (i == beforePosition) {
                        polygonList.set(i, marker.getPosition());
                    }
                }

                if (polygon != null)
                    polygon.remove();
                PolygonOptions options = new PolygonOptions();
                options.addAll(polygonList);
                options.strokeColor(Color.BLUE);
                options.strokeWidth(2);
                int fillColor = Color.parseColor("#330000ff");
                options.fillColor(fillColor);
                polygon = googleMap.addPolygon(options);

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

        });

    }

    /**
     * Area-weighted centroid of the drawn polygon treated as flat, with longitude as x and
     * latitude as y. For corners (lon,lat) (0,0),(2,0),(2,2),(0,2) the edge factors are 0,4,4,0,
     * both sums come to 24 and the area is 4, giving 24/(6*4) = 1 on each axis, i.e. (1,1).
     * Dividing by the signed area gives the same result for either vertex order.
     */
    public LatLng centroid() {
        double centroidX = 0, centroidY = 0;
        for (int i = 0; i < polygon.getPoints().size(); i++) {
            int j = (i + 1) % polygon.getPoints().size();
            double factor = (polygon.getPoints().get(i).longitude * polygon.getPoints().get(j).latitude
                    - polygon.getPoints().get(j).longitude * polygon.getPoints().get(i).latitude);
            centroidX += (polygon.getPoints().get(i).longitude + polygon.getPoints().get(j).longitude) * factor;
            centroidY += (polygon.getPoints().get(i).latitude + polygon.getPoints().get(j).latitude) * factor;
        }
        double area = polygonArea();
        centroidX = centroidX / (6 * area);
        centroidY = centroidY / (6 * area);

        return new LatLng(centroidY, centroidX);
    }

    /**
     * Shoelace formula on longitude/latitude degrees; the result is signed, positive when the
     * vertices run counter-clockwise, and serves as the centroid's divisor.
     */
    protected double polygonArea() {
        double area = 0;
        for (int i = 0; i < polygon.getPoints().size(); i++) {
            int j = (i + 1) % polygon.getPoints().size();
            area += polygon.getPoints().get(i).longitude * polygon.getPoints().get(j).latitude;
            area -= polygon.getPoints().get(i).latitude * polygon.getPoints().get(j).longitude;
        }
        return area / 2;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewBack:
                // Hides the soft keyboard, clears the shared fence selection and all local state,
                // then pops back.
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                Constance.selectedGeofenceModel = new GeofenceModel();
                if (polygonEditInfoWindow != null)
                    infoWindowManager.hide(polygonEditInfoWindow);
                isEditMode = false;
                // Back may come before the map has been delivered.
                if (googleMap != null)
                    googleMap.clear();
                polygonList.clear();
                beforeEditPolygonList.clear();
                imageViewCloseEdit.setVisibility(View.INVISIBLE);
                imageViewEditPolygon.setVisibility(View.VISIBLE);
                imageViewSavePolygon.setVisibility(View.INVISIBLE);
                getActivity().onBackPressed();
                break;
            case R.id.imageViewEditPolygon:
                if (polygonEditInfoWindow != null)
                    infoWindowManager.hide(polygonEditInfoWindow);
                // Snapshot first, then swap the label marker for one round draggable marker per
                // vertex, centred on its point and tagged with its index as the snippet.
                if (!isEditMode) {
                    isEditMode = true;
                    beforeEditPolygonList = new ArrayList<>();
                    beforeEditPolygonList.addAll(polygonList);
                    imageViewCloseEdit.setVisibility(View.VISIBLE);
                    imageViewSavePolygon.setVisibility(View.VISIBLE);
                    if (polygonMarker != null)
                        polygonMarker.remove();
                    for (int i = 0; i < polygonList.size(); i++) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_marker_round));
                        markerOptions.position(polygonList.get(i));
                        markerOptions.snippet("" + i);
                        Marker marker = googleMap.addMarker(markerOptions);
                        marker.setDraggable(true);
                        marker.setAnchor(0.5f, 0.5f);
                    }
                }
                break;
            case R.id.imageViewCloseEdit:
                isEditMode = false;
                imageViewCloseEdit.setVisibility(View.INVISIBLE);
                imageViewEditPolygon.setVisibility(View.VISIBLE);
                imageViewSavePolygon.setVisibility(View.INVISIBLE);
                // Restores the snapshot into a new list, then clears the map to drop the vertex
                // markers and redraws tracker, polygon and label in that order.
                polygonList = new ArrayList<>();
                polygonList.addAll(beforeEditPolygonList);
                googleMap.clear();
                addTrackerMarker();
                addPolygon();
                addPolygonMarker();
                // The window follows the new name marker; the old one was removed with the edit.
                polygonEditInfoWindow = new InfoWindow(polygonMarker, polygonEditInfoWindow.getMarkerSpec(), polygonEditInfoWindow.getWindowFragment());
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(centroid()));
                break;
            case R.id.imageViewSavePolygon:
                // Serialises the vertices in the same longitude,latitude order that onMapReady
                // parses, e.g. two points give "72.5,23.0,72.6,23.1"; an empty list gives an empty
                // string.
                String params = "";
                for (int i = 0; i < polygonList.size(); i++) {
                    if (params.equalsIgnoreCase(""))
                        params = params + polygonList.get(i).longitude + "," + polygonList.get(i).latitude;
                    else
                        params = params + "," + polygonList.get(i).longitude + "," + polygonList.get(i).latitude;
                }
                // Without a network, only an alert is shown and edit mode stays on.
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callEditPolygonFenceAPI(params);
                } else
                    UTILS.showNetworkAlertDialog(getActivity());
                break;
        }
    }

    /**
     * Builds the request JSON from the selected fence and tracker, encrypts it with
     * UTILS.AES256Encryption and URL-encodes it as the single data form field; 217 tags the
     * request so onTaskComplete can match the reply. On a JSON or encoding error only the stack
     * trace is printed and nothing is sent.
     */
    private void callEditPolygonFenceAPI(String params) {
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject parentObj = new JSONObject();
            parentObj.put("row_id", Constance.selectedGeofenceModel.getId());
            parentObj.put("params", params);
            parentObj.put("type_edit", Constance.selectedGeofenceModel.getType());
            parentObj.put("server_type", Constance.mDriverList.get(position).getTrackinguname());
            parentObj.put("loginuser_id", Constance.userId);
            parentObj.put("type", "editmappara_for_single");
            HashMap<String, String> dataMap = new HashMap<>();
            String encryptedText = UTILS.AES256Encryption(parentObj.toString().trim());
            encryptedText = URLEncoder.encode(encryptedText, "UTF-8");
            dataMap.put("data", encryptedText);
            volleyCommonTwo.makeStringRequest(dataMap, 217, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses the request encoding: the reply's data field is URL-decoded and decrypted into JSON
     * holding status and message. Status 200 ends edit mode, clears the lists, shared selection
     * and map, and leaves the screen; any other status shows the message as a toast. A null result
     * or a parse error leaves everything unchanged.
     */
    @Override
    public void onTaskComplete(String result, int actioncode) {
        if (actioncode == 217) {
            if (result != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String data = obj.getString("data");
                    data = URLDecoder.decode(data, "UTF-8");
                    data = UTILS.AES256Decryption(data);
                    JSONObject jsonObject = new JSONObject(data);
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    if (status == 200) {
                        isEditMode = false;
                        beforeEditPolygonList.clear();
                        polygonList.clear();
                        Constance.selectedGeofenceModel = new GeofenceModel();
                        googleMap.clear();
                        imageViewCloseEdit.setVisibility(View.INVISIBLE);
                        imageViewEditPolygon.setVisibility(View.VISIBLE);
                        imageViewSavePolygon.setVisibility(View.INVISIBLE);
                        getActivity().onBackPressed();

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
     * Any marker tap toggles the single info window; returning true stops the map's default click
     * handling, such as centring on the marker.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (polygonEditInfoWindow != null)
            infoWindowManager.toggle(polygonEditInfoWindow, true);
        return true;
    }

}
