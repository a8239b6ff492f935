/*
 * Lets the user build a polygon geofence by tapping points on an osmdroid map around the selected
 * tracker, reshape it by dragging its corners, and send it to the tracker's server. Each tap is
 * caught by an invisible overlay and appended to polygonList, which backs oPolygon; onClick
 * handles undo, clear, entering and leaving edit mode, and save, all working on that shared list
 * and the map's overlay list. Saving turns the points into comma-separated text, wraps it with
 * form values taken from CreateGeofenceFragment's static fields, encrypts it and posts it through
 * VolleyCommonTwo; onTaskComplete decrypts the reply and either resets the screen or shows the
 * server's message. onCreateView must run before initialization, which setUserVisibleHint triggers
 * on each visit.
 */
package com.Quarevex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;

/**
 * Acts as its own click listener and as the TaskListener handed to VolleyCommonTwo, so the save
 * request's reply comes back through onTaskComplete.
 */
public class DrawPolygonFragment extends Fragment implements View.OnClickListener, TaskListener {

    /**
     * Names both the single encrypted request parameter and the field the encrypted reply is read
     * from.
     */
    private static final String KEY_DATA = "data";
    /**
     * Sent with the save request and checked in onTaskComplete to recognise that request's reply.
     */
    private static final int REQUEST_ID_ADD_POLYGON_FENCE_API = 215;

    View view;
    MapView mapView;
    MapController mapController;
    ImageView imageViewUndoPolygonPoints, imageViewDeleteAllPolygonPoints, imageViewEditPolygon, imageViewSavePolygon;
    LinearLayout linearLayoutEditPolygon;
    TextView textViewEditPolygonSave, textViewEditPolygonCancel;
    TextView textViewBack;
    Overlay overlay;
    /**
     * Created once and kept across visits; its shape is reset from polygonList through setPoints
     * whenever the points change.
     */
    Polygon oPolygon;
    /**
     * polygonPointMarker holds only the last drag marker built in the edit loop; every one of them
     * is added to the map separately.
     */
    Marker polygonPointMarker, trackerMarker;
    /**
     * Index into Constance.mDriverList, refreshed in initialization and used when saving to pick
     * the server, id and tracking user name.
     */
    int position;
    VolleyCommonTwo volleyCommonTwo;
    /**
     * One-item overlay showing a red pin on the latest point; it stays null until the first tap
     * and is rebuilt rather than updated after each change.
     */
    ItemizedIconOverlay<OverlayItem> markerOverlay = null;
    /**
     * Vertices in tap order, which is also the order they are sent in; edit-mode drags overwrite
     * entries by index.
     */
    ArrayList<GeoPoint> polygonList = new ArrayList<>();
    /**
     * Copy of the vertices taken on entering edit mode, so cancel can put them back.
     */
    ArrayList<GeoPoint> beforeEditPolygonList = new ArrayList<>();
    /**
     * While true, taps add no points and undo and save do nothing; only the edit bar's save and
     * cancel leave this mode, apart from back and delete-all.
     */
    boolean isEditMode = false;
    String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The hosting activity is cast to TabFourActivity, so this fragment only works inside that
        // activity; any other host throws a ClassCastException here.
        volleyCommonTwo = new VolleyCommonTwo(this, (TabFourActivity) getActivity());
        view = inflater.inflate(R.layout.fragment_draw_polygon, container, false);
        return view;
    }


    /**
     * Runs initialization every time the page becomes visible, once onCreateView has set view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before onCreateView has inflated the layout, and initialization
        // would then dereference a null view.
        if (isVisibleToUser && view != null) {
            initialization();
        }
    }

    /**
     * Builds the map state: the polygon (new and empty the first time; afterwards it keeps the
     * points tapped so far), the tracker marker at Constance.D_lat/D_lon, and the tap overlay
     * that collects points, each replacing the one an earlier visit added.
     */
    public void initialization() {

        // Because the polygon is not recreated, points tapped on an earlier visit survive a return
        // to this page.
        if (oPolygon == null) oPolygon = new Polygon();
        // Read again on each visit so a save uses whichever tracker is currently selected.
        position = Constance.selectedTrackerPosition;

        textViewBack = view.findViewById(R.id.textViewBack);
        mapView = view.findViewById(R.id.mapView);
        // The tracker marker and tap overlay from the previous visit are removed first because new
        // ones are built below; otherwise each visit would stack another copy.
        mapView.getOverlays().remove(trackerMarker);
        mapView.getOverlays().remove(overlay);
        // Sets the HTTP user agent osmdroid sends when it downloads map tiles.
        Configuration.getInstance().setUserAgentValue(getContext().getPackageName());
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

        oPolygon.setFillColor(Color.parseColor("#330000ff"));
        oPolygon.setStrokeColor(Color.BLUE);
        oPolygon.setStrokeWidth(2);

        // Cast to the concrete MapController for setZoom and animateTo.
        mapController = (MapController) mapView.getController();
        mapController.setZoom(19);

        mapView.setUseDataConnection(true);
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);
        Drawable navHereMarker = getResources().getDrawable(R.drawable.pin_green);
        trackerMarker = new Marker(mapView);
        trackerMarker.setPosition(new GeoPoint(Constance.D_lat, Constance.D_lon));
        trackerMarker.setIcon(navHereMarker);
        trackerMarker.setInfoWindow(null);
        // Bottom-centre anchoring puts the pin's tip, not its middle, on the tracker's
        // coordinates; the null info window stops a popup opening when it is tapped.
        trackerMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        mapView.getOverlays().add(trackerMarker);

        mapController.animateTo(new GeoPoint(Constance.D_lat, Constance.D_lon));

        // Invisible overlay that adds a polygon point on each tap outside edit mode
        overlay = new Overlay(getContext()) {

            // Draws nothing; the overlay exists only to receive taps.
            @Override
            public void draw(Canvas canvas, MapView mapView, boolean shadow) {

            }


            @Override
            public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                // In edit mode the tap is not consumed (false), so it reaches the other overlays
                // such as the draggable corner markers.
                if (!isEditMode) {
                    Projection proj = mapView.getProjection();
                    // Converts the tap's screen pixels into a map coordinate at the current zoom
                    // and scroll.
                    GeoPoint loc = (GeoPoint) proj.fromPixels((int) e.getX(), (int) e.getY());

                    double longitude = loc.getLongitude();
                    double latitude = loc.getLatitude();

                    ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
                    OverlayItem item = new OverlayItem("", "", (new GeoPoint(latitude, longitude)));
                    item.setMarker(ContextCompat.getDrawable(getActivity(), R.drawable.pinred_new));
                    items.add(item);
                    // Either branch ends with a one-item overlay holding only the new point, so a
                    // single red pin marks the last tap.
                    if (markerOverlay == null) {
                        markerOverlay = new ItemizedIconOverlay<OverlayItem>(getActivity(), items, null);
                        mapView.getOverlays().add(markerOverlay);
                        mapView.invalidate();
                    } else {
                        mapView.getOverlays().remove(markerOverlay);
                        mapView.invalidate();
                        markerOverlay = new ItemizedIconOverlay<OverlayItem>(getActivity(), items, null);
                        mapView.getOverlays().add(markerOverlay);
                    }

                    // Removing before re-adding keeps exactly one copy of oPolygon in the overlay
                    // list and moves it to the end.
                    mapView.getOverlays().remove(oPolygon);
                    polygonList.add(new GeoPoint(latitude, longitude));
                    oPolygon.setPoints(polygonList);
                    mapView.getOverlays().add(oPolygon);
                    mapController.animateTo(new GeoPoint(latitude, longitude));
                    mapView.invalidate();

                    // Three points is the least that forms an area; for example the third tap
                    // reveals edit, save and delete-all, and later taps leave them shown.
                    if (polygonList.size() >= 3) {
                        imageViewEditPolygon.setVisibility(View.VISIBLE);
                        imageViewSavePolygon.setVisibility(View.VISIBLE);
                        imageViewDeleteAllPolygonPoints.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                return false;
            }
        };
        mapView.getOverlays().add(overlay);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Clears every overlay, including the tracker marker and tap overlay; the next visit's
            // initialization adds fresh ones.
            case R.id.textViewBack:
                isEditMode = false;
                polygonList.clear();
                beforeEditPolygonList.clear();
                mapView.getOverlays().clear();
                linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                imageViewUndoPolygonPoints.setVisibility(View.VISIBLE);
                imageViewDeleteAllPolygonPoints.setVisibility(View.INVISIBLE);
                imageViewEditPolygon.setVisibility(View.INVISIBLE);
                imageViewSavePolygon.setVisibility(View.INVISIBLE);
                TabFourActivity.viewPager.setCurrentItem(5, false);
                break;

            case R.id.imageViewSavePolygon:
                // Ignored during edit mode, so dragged corners must first be confirmed or
                // cancelled with the edit bar.
                if (!isEditMode) {
                    // Comma-separated "lon,lat" pairs of all polygon points
                    String polygonText = "";
                    // Longitude comes before latitude in each pair, with no comma before the first
                    // pair; points at lat 10, lon 20 and lat 11, lon 21 give
                    // "20.0,10.0,21.0,11.0".
                    for (int i = 0; i < polygonList.size(); i++) {
                        if (polygonText.equalsIgnoreCase("")) {
                            polygonText = polygonText + polygonList.get(i).getLongitude() + "," + polygonList.get(i).getLatitude();
                        } else {
                            polygonText = polygonText + "," + polygonList.get(i).getLongitude() + "," + polygonList.get(i).getLatitude();
                        }
                    }

                    // Without a connection only the alert is shown and nothing is sent.
                    if (UTILS.isNetworkAvailable(getActivity()))
                        callAddPolygonFenceAPI(polygonText);
                    else
                        UTILS.showNetworkAlertDialog(getActivity());
                }
                break;

            case R.id.imageViewUndoPolygonPoints:
                if (!isEditMode) {
                    // At least one point always remains: with four points undo leaves three and
                    // the pin moves to the new last point, while with one point nothing changes.
                    if (polygonList.size() > 1) {
                        mapView.getOverlays().remove(oPolygon);
                        polygonList.remove(polygonList.size() - 1);
                        oPolygon.setPoints(polygonList);
                        mapView.getOverlays().add(oPolygon);
                        // The map recentres on what is now the last point, and the pin overlay is
                        // rebuilt there below.
                        mapController.animateTo(polygonList.get(polygonList.size() - 1));

                        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
                        OverlayItem item = new OverlayItem("", "", polygonList.get(polygonList.size() - 1));
                        item.setMarker(ContextCompat.getDrawable(getActivity(), R.drawable.pinred_new));
                        items.add(item);
                        mapView.getOverlays().remove(markerOverlay);
                        mapView.invalidate();
                        markerOverlay = new ItemizedIconOverlay<OverlayItem>(getActivity(), items, null);
                        mapView.getOverlays().add(markerOverlay);
                        mapView.invalidate();

                    }

                    // Checked even when nothing was removed; going from three points to two hides
                    // edit, save and delete-all again.
                    if (polygonList.size() < 3) {
                        imageViewEditPolygon.setVisibility(View.INVISIBLE);
                        imageViewSavePolygon.setVisibility(View.INVISIBLE);
                        imageViewDeleteAllPolygonPoints.setVisibility(View.INVISIBLE);

                    }
                }
                break;

            case R.id.imageViewDeleteAllPolygonPoints:
                // Unlike back, this puts the tracker marker and tap overlay back straight away, so
                // drawing can restart without leaving the page.
                isEditMode = false;
                polygonList.clear();
                beforeEditPolygonList.clear();
                linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                imageViewUndoPolygonPoints.setVisibility(View.VISIBLE);
                imageViewDeleteAllPolygonPoints.setVisibility(View.INVISIBLE);
                imageViewEditPolygon.setVisibility(View.INVISIBLE);
                imageViewSavePolygon.setVisibility(View.INVISIBLE);
                mapView.getOverlays().clear();
                mapView.getOverlays().add(trackerMarker);
                mapView.getOverlays().add(overlay);
                mapController.animateTo(new GeoPoint(Constance.D_lat, Constance.D_lon));
                mapView.invalidate();
                break;

            case R.id.imageViewEditPolygon:

                // A new list rather than clear, so the snapshot holds its own copy of the current
                // points.
                beforeEditPolygonList = new ArrayList<>();
                beforeEditPolygonList.addAll(polygonList);

                // The snapshot is taken even when there are too few points, but edit mode and the
                // edit bar only turn on from three points.
                if (polygonList.size() >= 3) {
                    isEditMode = true;

                    linearLayoutEditPolygon.setVisibility(View.VISIBLE);

                    Drawable oMarkerDrawable = getResources().getDrawable(R.drawable.icn_marker_round);
                    // The red pin is hidden so only the round draggable corner markers show.
                    mapView.getOverlays().remove(markerOverlay);

                    // One draggable marker per polygon point
                    for (int i = 0; i < polygonList.size(); i++) {
                        // Each listener captures its own index, so dropping the second marker
                        // rewrites polygonList entry 1 only.
                        final int finalI = i;
                        polygonPointMarker = new Marker(mapView);
                        polygonPointMarker.setPosition(polygonList.get(i));
                        polygonPointMarker.setIcon(oMarkerDrawable);
                        polygonPointMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        polygonPointMarker.setInfoWindow(null);
                        polygonPointMarker.setDraggable(true);
                        polygonPointMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {

                            @Override
                            public void onMarkerDrag(Marker marker) {

                            }

                            @Override
                            public void onMarkerDragStart(Marker marker) {

                            }

                            @Override
                            public void onMarkerDragEnd(Marker marker) {
                                // The moved corner replaces its old position in place, keeping the
                                // vertex order unchanged.
                                polygonList.set(finalI, marker.getPosition());
                                oPolygon.setPoints(polygonList);
                                // Puts oPolygon back at its own slot in the overlay list, leaving
                                // the list's order untouched.
                                mapView.getOverlays().set(mapView.getOverlays().indexOf(oPolygon), oPolygon);
                                mapController.animateTo(marker.getPosition());
                                mapView.invalidate();
                            }
                        });

                        mapView.getOverlays().add(polygonPointMarker);
                        mapView.invalidate();

                    }
                }
                break;

            case R.id.textViewEditPolygonSave:
                // The edit bar only appears after edit mode was entered with at least three
                // points, so polygonList has a last point here.
                linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                isEditMode = false;
                // Rebuilding the overlays from scratch drops every drag marker; the dragged
                // positions remain in polygonList and are applied to the polygon.
                mapView.getOverlays().clear();
                mapView.getOverlays().add(trackerMarker);
                mapView.getOverlays().add(overlay);
                oPolygon.setPoints(polygonList);
                mapView.getOverlays().add(oPolygon);
                mapController.animateTo(polygonList.get(polygonList.size() - 1));

                ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
                OverlayItem item = new OverlayItem("", "", polygonList.get(polygonList.size() - 1));
                item.setMarker(ContextCompat.getDrawable(getActivity(), R.drawable.pinred_new));
                items.add(item);

                mapView.getOverlays().remove(markerOverlay);
                mapView.invalidate();
                markerOverlay = new ItemizedIconOverlay<OverlayItem>(getActivity(), items, null);
                mapView.getOverlays().add(markerOverlay);
                mapView.invalidate();

                break;
            case R.id.textViewEditPolygonCancel:

                linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                // A new list is made rather than refilling the old one, then filled from the
                // snapshot, discarding every drag made since edit mode began.
                polygonList = new ArrayList<>();
                polygonList.addAll(beforeEditPolygonList);
                isEditMode = false;

                // Same rebuild as the edit save, but drawn from the restored points.
                mapView.getOverlays().clear();
                mapView.getOverlays().add(trackerMarker);
                mapView.getOverlays().add(overlay);
                oPolygon.setPoints(polygonList);
                mapView.getOverlays().add(oPolygon);
                mapController.animateTo(polygonList.get(polygonList.size() - 1));

                ArrayList<OverlayItem> cancelList = new ArrayList<OverlayItem>();
                OverlayItem cancelItem = new OverlayItem("", "", polygonList.get(polygonList.size() - 1));
                cancelItem.setMarker(ContextCompat.getDrawable(getActivity(), R.drawable.pinred_new));
                cancelList.add(cancelItem);

                mapView.getOverlays().remove(markerOverlay);
                mapView.invalidate();
                markerOverlay = new ItemizedIconOverlay<OverlayItem>(getActivity(), cancelList, null);
                mapView.getOverlays().add(markerOverlay);
                mapView.invalidate();

                break;
        }
    }

    // Whether the tracker marker lies inside the drawn polygon
    public boolean FindPoint() {
        Projection pj = mapView.getProjection();
        Point poi = new Point();
        pj.toPixels(trackerMarker.getPosition(), poi);
        MotionEvent mv = MotionEvent.obtain(1, 1, MotionEvent.ACTION_HOVER_ENTER,
                poi.x, poi.y, 1);
        return oPolygon.contains(mv);
    }

    private void callAddPolygonFenceAPI(String polygonText) {
        // Each tracker carries its own server host, so the endpoint depends on the tracker
        // selected in position.
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", Constance.userId);
            jsonObject.put("track_id", "" + Constance.mDriverList.get(position).getId());
            jsonObject.put("trackinguname", Constance.mDriverList.get(position).getTrackinguname());
            // Type, text, options, name and email are read from CreateGeofenceFragment's static
            // fields, so that form must be filled in before a save here.
            jsonObject.put("fence_type", CreateGeofenceFragment.type);
            jsonObject.put("fence_text", CreateGeofenceFragment.typeText);
            jsonObject.put("options", CreateGeofenceFragment.option);
            jsonObject.put("fence_name", CreateGeofenceFragment.polygonSelectedComment);
            jsonObject.put("email", CreateGeofenceFragment.polygonEmail);
            jsonObject.put("message", "1");
            jsonObject.put("alarm", "5");
            jsonObject.put("fence_para", polygonText);
            jsonObject.put("type", "insert_for_single");

            HashMap<String, String> params = new HashMap<>();
            // The JSON text is encrypted by UTILS and then URL-encoded into one parameter;
            // onTaskComplete undoes the same steps in reverse order on the reply.
            params.put(KEY_DATA, URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(params, REQUEST_ID_ADD_POLYGON_FENCE_API, url, true);

        } catch (UnsupportedEncodingException e) {
            // On either exception the trace is printed and no request goes out, with nothing shown
            // to the user.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onTaskComplete(String response, int requestCode) {

        if (requestCode == REQUEST_ID_ADD_POLYGON_FENCE_API) {
            // A null response is ignored, leaving the drawn polygon and the page as they are.
            if (response != null) {
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // The encrypted payload sits under the same "data" key; it is URL-decoded,
                    // decrypted and parsed again as JSON to get status and message.
                    String encryptedData = jsonObject.getString(KEY_DATA);
                    String decryptedString = UTILS.AES256Decryption(URLDecoder.decode(encryptedData, "UTF-8"));
                    jsonObject = new JSONObject(decryptedString);
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    // On status 200 the geofence form and this page's points, overlays and buttons
                    // are reset before the pager switches to item 2; any other status shows the
                    // server's message and switches to item 5, keeping the points already drawn.
                    if (status == 200) {
                        CreateGeofenceFragment.linearLayoutContent.setVisibility(View.GONE);
                        CreateGeofenceFragment.textViewSave.setVisibility(View.GONE);
                        CreateGeofenceFragment.spinnerType.setSelection(0);
                        isEditMode = false;
                        polygonList.clear();
                        beforeEditPolygonList.clear();
                        mapView.getOverlays().clear();
                        linearLayoutEditPolygon.setVisibility(View.INVISIBLE);
                        imageViewUndoPolygonPoints.setVisibility(View.VISIBLE);
                        imageViewDeleteAllPolygonPoints.setVisibility(View.INVISIBLE);
                        imageViewEditPolygon.setVisibility(View.INVISIBLE);
                        imageViewSavePolygon.setVisibility(View.INVISIBLE);
                        TabFourActivity.viewPager.setCurrentItem(2, false);

                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        TabFourActivity.viewPager.setCurrentItem(5, false);
                    }

                } catch (JSONException e) {
                    // A malformed or undecryptable reply is only logged, so the page stays as it
                    // was.
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
