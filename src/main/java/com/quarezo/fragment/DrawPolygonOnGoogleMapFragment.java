/*
 * Lets the user draw a geofence polygon on a Google Map by tapping points, then undo, clear, edit
 * or upload it. Each map tap adds a vertex to polygonList, redraws the shape and moves a red pin
 * to the newest vertex; once there are three vertices the edit, save and delete buttons appear.
 * Edit mode keeps a backup copy of the list and places one draggable marker per vertex, whose
 * snippet holds its index so a drag rewrites that entry; edit save keeps the change and cancel
 * restores the backup. Saving joins the vertices into a longitude,latitude string and sends it,
 * with fence settings read from CreateNewFenceFragment's static fields, through VolleyCommonTwo,
 * and onTaskComplete handles the reply for request code 215.
 */
package com.quarezo.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.quarezo.activity.TrackerActivity;
import com.prinenix.onlinetracking.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own button clicks, the map callback, map taps and the network reply, so every
 * listener is this fragment.
 */
public class DrawPolygonOnGoogleMapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback,
        GoogleMap.OnMapClickListener, TaskListener {
    View view;
    GoogleMap googleMap;
    TextView textViewBack;
    Marker trackerMarker;
    /**
     * Vertices in tap order; the polygon, the red pin and the uploaded fence string are all built
     * from this list.
     */
    ArrayList<LatLng> polygonList = new ArrayList<>();
    /**
     * Copy of polygonList taken when edit mode starts, restored by the edit cancel button.
     */
    ArrayList<LatLng> beforeEditPolygonList = new ArrayList<>();
    ImageView imageViewUndoPolygonPoints, imageViewDeleteAllPolygonPoints, imageViewEditPolygon, imageViewSavePolygon;
    Polygon polygon;
    /**
     * Red pin on the newest vertex; only one exists at a time because addPolygonMarker removes the
     * old one first.
     */
    Marker polygonMarker;
    /**
     * Index of the vertex marker being dragged, read from its snippet when the drag starts and
     * used when it ends.
     */
    int beforePosition;
    LinearLayout linearLayoutEditPolygon;
    TextView textViewEditPolygonCancel, textViewEditPolygonSave;
    /**
     * While true, map taps, undo and save are ignored so that only marker drags change
     * polygonList.
     */
    boolean isEditMode = false;
    /**
     * Index into Constance.mDriverList, copied once here; the upload reads the server, id and
     * tracking name of that entry.
     */
    int position;

    String url;
    VolleyCommonTwo volleyCommonTwo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_layout_draw_polygon, container, false);
        // The request helper reports back to onTaskComplete on this fragment.
        volleyCommonTwo = new VolleyCommonTwo(this, getActivity());
        initialization();
        return view;
    }

    public void initialization() {
        // The selected tracker is fixed when the view is created, so a later change to the global
        // selection does not affect this fragment.
        position = Constance.selectedTrackerPosition;
        textViewBack = view.findViewById(R.id.textViewBack);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragmentMapDrawPolygon);
        // The map arrives later in onMapReady, and googleMap stays null until then.
        mapFragment.getMapAsync(this);
        imageViewUndoPolygonPoints = view.findViewById(R.id.imageViewUndoPolygonPoints);
        imageViewDeleteAllPolygonPoints = view.findViewById(R.id.imageViewDeleteAllPolygonPoints);
        imageViewEditPolygon = view.findViewById(R.id.imageViewEditPolygon);
        imageViewSavePolygon = view.findViewById(R.id.imageViewSavePolygon);
        linearLayoutEditPolygon = view.findViewById(R.id.linearLayoutEditPolygon);
        textViewEditPolygonSave = view.findViewById(R.id.textViewEditPolygonSave);
        textViewEditPolygonCancel = view.findViewById(R.id.textViewEditPolygonCancel);
        textViewBack.setOnClickListener(this);
        imageViewUndoPolygonPoints.setOnClickListener(this);
        imageViewDeleteAllPolygonPoints.setOnClickListener(this);
        imageViewEditPolygon.setOnClickListener(this);
        imageViewSavePolygon.setOnClickListener(this);
        textViewEditPolygonSave.setOnClickListener(this);
        textViewEditPolygonCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewUndoPolygonPoints:
                if (!isEditMode) {
                    // The first vertex is never removed, because the red pin moves to the vertex
                    // before the removed one. With 3 vertices, undo drops the third, puts the pin
                    // on the second and redraws a two-point shape.
                    if (polygonList.size() > 1) {
                        polygonList.remove(polygonList.size() - 1);
                        addPolygonMarker(polygonList.get(polygonList.size() - 1));
                        addPolygon();
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(polygonList.get(polygonList.size() - 1)));
                    }

                    // Also runs when nothing was removed, so with one or two vertices the edit,
                    // save and delete buttons are hidden again.
                    if (polygonList.size() < 3) {
                        imageViewEditPolygon.setVisibility(View.INVISIBLE);
                        imageViewSavePolygon.setVisibility(View.INVISIBLE);
                        imageViewDeleteAllPolygonPoints.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.imageViewDeleteAllPolygonPoints:
                isEditMode = false;
                polygonList.clear();
                beforeEditPolygonList.clear();
                linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                imageViewUndoPolygonPoints.setVisibility(View.VISIBLE);
                imageViewDeleteAllPolygonPoints.setVisibility(View.INVISIBLE);
                imageViewEditPolygon.setVisibility(View.INVISIBLE);
                imageViewSavePolygon.setVisibility(View.INVISIBLE);
                // Clearing the map removes the polygon, pins and tracker marker together, so the
                // tracker marker is added back straight after.
                googleMap.clear();
                addTrackerMarker();
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Constance.D_lat, Constance.D_lon)));
                break;
            case R.id.imageViewEditPolygon:
                // Already editing: the backup and the vertex markers stay as they are.
                if (isEditMode)
                    break;
                // The backup is taken even with fewer than three vertices, but edit mode and the
                // vertex markers need at least three.
                beforeEditPolygonList = new ArrayList<>();
                beforeEditPolygonList.addAll(polygonList);
                if (polygonList.size() >= 3) {
                    isEditMode = true;
                    linearLayoutEditPolygon.setVisibility(View.VISIBLE);
                    if (polygonMarker != null) {
                        // The red pin is removed so it does not cover the draggable marker on the
                        // last vertex.
                        polygonMarker.remove();
                    }
                    // the snippet holds the vertex index, read back when the marker is dragged
                    for (int i = 0; i < polygonList.size(); i++) {
                        MarkerOptions markerNew = new MarkerOptions();
                        markerNew.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_marker_round));
                        markerNew.position(polygonList.get(i));
                        markerNew.snippet(i + "");
                        Marker marker = googleMap.addMarker(markerNew);
                        marker.setDraggable(true);
                        marker.setAnchor(0.5f, 0.5f);
                    }

                }
                break;
            case R.id.textViewEditPolygonSave:
                linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                isEditMode = false;
                // Clearing removes the draggable vertex markers; the shape is then redrawn from
                // polygonList, which already holds the dragged positions.
                googleMap.clear();
                addTrackerMarker();
                addPolygon();
                addPolygonMarker(polygonList.get(polygonList.size() - 1));
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(polygonList.get(polygonList.size() - 1)));
                break;
            case R.id.textViewEditPolygonCancel:
                linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                // A new list is used rather than clearing the old one, and the backup is copied
                // back in, so drags made in edit mode are discarded.
                polygonList = new ArrayList<>();
                polygonList.addAll(beforeEditPolygonList);
                isEditMode = false;
                googleMap.clear();
                addTrackerMarker();
                addPolygon();
                addPolygonMarker(polygonList.get(polygonList.size() - 1));
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(polygonList.get(polygonList.size() - 1)));
                break;
            case R.id.imageViewSavePolygon:
                // Points are written longitude first, joined by commas. Two vertices at (lat 10,
                // lon 20) and (lat 11, lon 21) give "20.0,10.0,21.0,11.0".
                if (!isEditMode) {
                    String fencePara = "";
                    for (int i = 0; i < polygonList.size(); i++) {
                        if (fencePara.equalsIgnoreCase("")) {
                            fencePara = fencePara + polygonList.get(i).longitude + "," + polygonList.get(i).latitude;
                        } else {
                            fencePara = fencePara + "," + polygonList.get(i).longitude + "," + polygonList.get(i).latitude;
                        }
                    }
                    // Without a network the user sees an alert dialog and no request is sent.
                    if (UTILS.isNetworkAvailable(getActivity()))
                        callAddPolygonFenceAPI(fencePara);
                    else
                        UTILS.showNetworkAlertDialog(getActivity());
                }
                break;
            case R.id.textViewBack:
                // Resets all drawing state and buttons before leaving so the screen starts empty
                // if shown again.
                isEditMode = false;
                polygonList.clear();
                beforeEditPolygonList.clear();
                // Back may come before the map has been delivered.
                if (googleMap != null)
                    googleMap.clear();
                linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                imageViewUndoPolygonPoints.setVisibility(View.VISIBLE);
                imageViewDeleteAllPolygonPoints.setVisibility(View.INVISIBLE);
                imageViewEditPolygon.setVisibility(View.INVISIBLE);
                imageViewSavePolygon.setVisibility(View.INVISIBLE);
                getActivity().onBackPressed();
                break;
        }
    }


    private void callAddPolygonFenceAPI(String fencePara) {
        // The endpoint host comes from the selected tracker's server, so each tracker's fence is
        // saved on its own server.
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", Constance.userId);
            jsonObject.put("track_id", Constance.mDriverList.get(position).getId() + "");
            jsonObject.put("trackinguname", Constance.mDriverList.get(position).getTrackinguname());
            // Fence type, text, options, name and email come from static fields of
            // CreateNewFenceFragment, so that screen must have filled them first.
            jsonObject.put("fence_type", CreateNewFenceFragment.type);
            jsonObject.put("fence_text", CreateNewFenceFragment.typeText);
            jsonObject.put("options", CreateNewFenceFragment.option);
            jsonObject.put("fence_name", CreateNewFenceFragment.polygonSelectedComment);
            jsonObject.put("email", CreateNewFenceFragment.polygonEmail);
            jsonObject.put("message", "1");
            jsonObject.put("alarm", "5");
            jsonObject.put("fence_para", fencePara);
            jsonObject.put("type", "insert_for_single");

            HashMap<String, String> formData = new HashMap<>();
            // The whole JSON payload is AES-encrypted by UTILS, URL-encoded as UTF-8 and sent as
            // the single form field "data".
            formData.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            // Request code 215 is what onTaskComplete checks to recognise this reply.
            volleyCommonTwo.makeStringRequest(formData, 215, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskComplete(String response, int req) {
        // Replies with any other request code, and a null response, are ignored.
        if (req == 215) {
            if (response != null) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Reverses the request encoding: the "data" field is URL-decoded, decrypted
                    // and parsed as JSON holding status and message.
                    String data = URLDecoder.decode(responseObject.getString("data"), "UTF-8");
                    String decryptedString = UTILS.AES256Decryption(data);
                    JSONObject mainObject = new JSONObject(decryptedString);
                    int statusCode = mainObject.getInt("status");
                    String message = mainObject.getString("message");

                    // On status 200 the static views of CreateNewFenceFragment are reset, the
                    // drawing state is cleared and this fragment is removed through
                    // TrackerActivity, so the host activity must be a TrackerActivity.
                    if (statusCode == 200) {
                        CreateNewFenceFragment.linearLayoutContent.setVisibility(View.GONE);
                        CreateNewFenceFragment.textViewSave.setVisibility(View.GONE);
                        CreateNewFenceFragment.spinnerType.setSelection(0);
                        isEditMode = false;
                        polygonList.clear();
                        beforeEditPolygonList.clear();
                        googleMap.clear();
                        linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                        imageViewUndoPolygonPoints.setVisibility(View.VISIBLE);
                        imageViewDeleteAllPolygonPoints.setVisibility(View.INVISIBLE);
                        imageViewEditPolygon.setVisibility(View.INVISIBLE);
                        imageViewSavePolygon.setVisibility(View.INVISIBLE);
                        ((TrackerActivity) getActivity()).removeFragment(this);
                    } else {
                        // Any other status shows the server message and goes back without clearing
                        // the drawn points.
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
    }

    /**
     * Green pin at the tracker location held in Constance.D_lat and D_lon; it is re-added after
     * every map clear.
     */
    private void addTrackerMarker() {
        MarkerOptions markerNew = new MarkerOptions();
        markerNew.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green));
        markerNew.position(new LatLng(Constance.D_lat, Constance.D_lon));
        trackerMarker = googleMap.addMarker(markerNew);
    }


    /**
     * Replaces the drawn shape with a new one from polygonList; with one or two points the result
     * is a dot or a line rather than an area.
     */
    private void addPolygon() {
        if (polygon != null) {
            polygon.remove();
        }
        PolygonOptions options = new PolygonOptions();
        options.addAll(polygonList);
        options.strokeColor(Color.BLUE);
        options.strokeWidth(2);
        // Blue outline two pixels wide with a translucent blue fill, the same style the drag
        // handler uses.
        options.fillColor(Color.parseColor("#330000ff"));
        polygon = googleMap.addPolygon(options);
    }

    private void addPolygonMarker(LatLng latlng) {
        if (polygonMarker != null) {
            polygonMarker.remove();
        }
        polygonMarker = googleMap.addMarker(new MarkerOptions()
                .position(latlng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinred_new)));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once stored, every other handler that touches googleMap can run; until then only the
        // back button checks for null.
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        addTrackerMarker();
        googleMap.setOnMapClickListener(this);
        // The camera opens on the tracker at zoom 18, close enough to place vertices around a
        // single site.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Constance.D_lat, Constance.D_lon), 18));
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // Only the vertex markers made in edit mode carry a numeric snippet and are
                // draggable, so the index parses for them.
                beforePosition = Integer.parseInt(marker.getSnippet());
            }

            @Override
            public void onMarkerDragEnd(Marker dragMarker) {
                // Replaces only the dragged vertex. A marker with snippet "2" dropped at a new
                // spot sets polygonList entry 2 to that spot.
                for (int i = 0; i < polygonList.size(); i++) {
                    if (i == beforePosition) {
                        polygonList.set(i, dragMarker.getPosition());
                    }
                }
                // The shape is redrawn only at drag end, not during onMarkerDrag, so it jumps to
                // the new outline when the marker is released.
                if (polygon != null) {
                    polygon.remove();
                }
                PolygonOptions options = new PolygonOptions();
                options.addAll(polygonList);
                options.strokeColor(Color.BLUE);
                options.strokeWidth(2);
                options.fillColor(Color.parseColor("#330000ff"));
                polygon = googleMap.addPolygon(options);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }
        });
    }

    @Override
    public void onMapClick(LatLng latlng) {
        // Taps in edit mode are ignored so the vertex indices in the marker snippets stay valid.
        if (!isEditMode) {
            polygonList.add(latlng);
            addPolygonMarker(latlng);
            addPolygon();
            // Three vertices is the smallest closed area, so edit, save and delete become
            // available from the third tap on.
            if (polygonList.size() >= 3) {
                imageViewEditPolygon.setVisibility(View.VISIBLE);
                imageViewSavePolygon.setVisibility(View.VISIBLE);
                imageViewDeleteAllPolygonPoints.setVisibility(View.VISIBLE);
            }
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
        }
    }

    // HTTP POST request
    private String sendPost(String url, List<NameValuePair> urlParameters) throws Exception {
        // Sends the parameters as a form-encoded POST and returns the body with its lines joined
        // without line breaks.
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        BasicHttpContext localContext = new BasicHttpContext();

        post.setEntity(new UrlEncodedFormEntity(urlParameters));

        HttpResponse response = client.execute(post, localContext);

        System.out.println("\nSending 'POST' request to URL : " + url);
        System.out.println("Post parameters : " + post.getEntity());
        System.out.println("Response Code : " +
                response.getStatusLine().getStatusCode());

        BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

        StringBuffer result = new StringBuffer();
        String line = "";
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }
        // The full response is logged under the "Geofence" tag before it is returned.
        Log.e("Geofence", "response" + result.toString());

        return result.toString();

    }


    /**
     * Ray casting: counts the edges between consecutive vertices j and j+1 that a ray running east
     * from the tap crosses; an odd count means inside.
     */
    private boolean isPointInPolygon(LatLng tap, ArrayList<LatLng> vertices) {
        int intersectCount = 0;
        for (int j = 0; j < vertices.size() - 1; j++) {
            if (rayCastIntersect(tap, vertices.get(j), vertices.get(j + 1))) {
                intersectCount++;
            }
        }

        return ((intersectCount % 2) == 1); // odd = inside, even = outside;
    }

    private boolean rayCastIntersect(LatLng tap, LatLng vertA, LatLng vertB) {

        double aY = vertA.latitude;
        double bY = vertB.latitude;
        double aX = vertA.longitude;
        double bX = vertB.longitude;
        double pY = tap.latitude;
        double pX = tap.longitude;

        // Skips an edge that lies fully above or below the tap, or whose ends are both west of it,
        // since an eastward ray from the tap cannot meet it.
        if ((aY > pY && bY > pY) || (aY < pY && bY < pY)
                || (aX < pX && bX < pX)) {
            return false; // a and b can't both be above or below pt.y, and a or
            // b must be east of pt.x
        }

        // Works out the edge's longitude at the tap's latitude from the line equation. Edge (lon
        // 0, lat 0) to (lon 2, lat 2) and tap (lon 0, lat 1): m is 1, bee is 0, x is 1.
        double m = (aY - bY) / (aX - bX); // Rise over run
        double bee = (-aX) * m + aY; // y = mx + b
        double x = (pY - bee) / m;

        // The crossing counts only if it lies east of the tap; in the example, x of 1 is greater
        // than 0, so the edge is counted.
        return x > pX;
    }

}
