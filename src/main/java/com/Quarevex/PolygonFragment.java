/*
 * Shows one stored geofence polygon on an osmdroid map beside the tracker's last position, and
 * lets the user edit the fence's name and alert contact, drag its vertices, or delete it. Each
 * time the page becomes visible, initialization rebuilds the map and the info window from the
 * shared Constance.selectedGeofenceModel, whose param string holds longitude,latitude pairs. Each
 * change goes to the driver's server as an encrypted request, told apart by request code 214, 216
 * or 217, and onTaskComplete handles the replies. A successful request, like the back link, resets
 * the shared model to an empty GeofenceModel and jumps the pager to page 2.
 */
package com.Quarevex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
 * Serves as the click listener for the toolbar icons and as the TaskListener that VolleyCommonTwo
 * calls with server replies. polygonList holds the live vertices, and beforeEditPolygonList holds
 * the copy taken when edit mode starts.
 */
public class PolygonFragment extends Fragment implements View.OnClickListener, TaskListener {
    View view;
    TextView textViewBack;
    MapView mapView;
    /**
     * Index into Constance.mDriverList, copied from Constance.selectedTrackerPosition in
     * initialization; every API call reads its server and tracking name from that entry.
     */
    int position;
    private MapController mapController;
    Drawable trackDrawable;
    Marker polygonMarker, trackerMarker;
    /**
     * Vertices in display order, rebuilt from the model's param string in initialization and
     * changed in place when a vertex marker is dropped.
     */
    List<GeoPoint> polygonList = new ArrayList<>();
    /**
     * Snapshot of polygonList taken when edit mode starts; the close-edit icon restores it to undo
     * drags.
     */
    ArrayList<GeoPoint> beforeEditPolygonList = new ArrayList<>();
    GeoPoint trackerPoint;

    MarkerInfoWindow infoWindow;
    Polygon oPolygon;
    /**
     * Shared by the three API calls, each of which overwrites it before sending.
     */
    String url;

    ImageView imageViewEditPolygon, imageViewSavePolygon, imageViewCloseEdit;

    /**
     * Blocks a second entry into edit mode, which would add a second set of vertex markers.
     */
    boolean isEditMode = false;

    LinearLayout linearLayoutInfoWindow;
    ScrollView scrollViewEditWindow;
    VolleyCommonTwo volleyCommonTwo;
    TextView textViewParamTitle, textViewName, textViewEmail, textViewParam;
    EditText editTextName, editTextAlert;
    Button buttonSet, buttonCancel;

    ImageView imageViewEditFence, imageViewDeleteFence;

    public PolygonFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created here so it exists before any request is made; replies come back to
        // onTaskComplete on this fragment, and the cast requires the host to be a TabFourActivity.
        volleyCommonTwo = new VolleyCommonTwo(PolygonFragment.this, (TabFourActivity) getActivity());
        view = inflater.inflate(R.layout.fragment_polygon, container, false);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs the setup on every visit, so a newly selected fence is shown; a visible hint that
        // arrives before onCreateView has set view is ignored.
        if (isVisibleToUser && view != null) {
            initialization();
        }
    }

    /**
     * Rebuilds the whole screen from Constance.selectedGeofenceModel. Overlays are added in the
     * order tracker marker, polygon, label marker, and the close-edit branch of onClick repeats
     * that order.
     */
    public void initialization() {


        position = Constance.selectedTrackerPosition;
        textViewBack = view.findViewById(R.id.textViewBack);

        mapView = view.findViewById(R.id.mapView);
        // What an earlier visit left on the map (another fence's polygon, markers, info window) goes.
        InfoWindow.closeAllInfoWindowsOn(mapView);
        mapView.getOverlays().clear();
        // osmdroid sends this value as the HTTP User-Agent when it fetches tiles.
        Configuration.getInstance().setUserAgentValue(getContext().getPackageName());

        imageViewCloseEdit = view.findViewById(R.id.imageViewCloseEdit);
        imageViewEditPolygon = view.findViewById(R.id.imageViewEditPolygon);
        imageViewSavePolygon = view.findViewById(R.id.imageViewSavePolygon);


        textViewBack.setOnClickListener(this);
        imageViewCloseEdit.setOnClickListener(this);
        imageViewEditPolygon.setOnClickListener(this);
        imageViewSavePolygon.setOnClickListener(this);


        mapController = (MapController) mapView.getController();
        // A fixed close zoom; the map is then centred on the polygon's centroid, not fitted to its
        // bounds.
        mapController.setZoom(19);
        mapView.setUseDataConnection(true);
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);


        /* track Marker*/
        double trackLatitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLatitude());
        // The last position arrives as strings; Double.parseDouble throws on null or non-numeric
        // text, so the model must carry a valid last location.
        double trackLongitude = Double.parseDouble(Constance.selectedGeofenceModel.getLastLongitude());
        trackerPoint = new GeoPoint(trackLatitude, trackLongitude);
        trackDrawable = getResources().getDrawable(R.drawable.pin_green);
        trackerMarker = new Marker(mapView);
        trackerMarker.setPosition(trackerPoint);
        trackerMarker.setIcon(trackDrawable);
        // With a null info window, tapping the tracker pin opens nothing.
        trackerMarker.setInfoWindow(null);
        // The bottom-centre anchor puts the tip of the pin on the coordinate.
        trackerMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        mapView.getOverlays().add(trackerMarker);


        // The param string is a flat comma list of longitude,latitude pairs; for example
        // "10.5,20.25,11,21" gives two vertices, (lat 20.25, lon 10.5) and (lat 21, lon 11).
        String[] pointList = Constance.selectedGeofenceModel.getParam().split(",");


        /* Polygon points*/
        oPolygon = new Polygon();
        // Alpha 0x33 makes the blue fill translucent, so the map stays visible under the fence.
        oPolygon.setFillColor(Color.parseColor("#330000ff"));
        oPolygon.setStrokeColor(Color.BLUE);
        oPolygon.setStrokeWidth(2);
        polygonList = new ArrayList<>();
        // Steps two values at a time, reading index i as longitude and i+1 as latitude; the param
        // string must hold an even count of values, or the last index read is out of range.
        for (int pointIndex = 0; pointIndex < pointList.length; pointIndex = pointIndex + 2) {
            polygonList.add(new GeoPoint(Double.parseDouble(pointList[pointIndex + 1]), Double.parseDouble(pointList[pointIndex])));
        }

        oPolygon.setPoints(polygonList);
        mapView.getOverlays().add(oPolygon);


        /* polygon Marker */
        polygonMarker = new Marker(mapView);
        // The label marker sits at the area centroid, which needs oPolygon's points to be set just
        // above.
        polygonMarker.setPosition(centroid());
        polygonMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        // The marker's icon is the fence name drawn by UTILS.textAsBitmap as black text at size
        // 40, so the label shows on the map without opening a window.
        BitmapDrawable bitmapDrawable=new BitmapDrawable(mapView.getContext().getResources(), UTILS.textAsBitmap(getString(R.string.name_title)+" : "+Constance.selectedGeofenceModel.getCommentName(), 40, Color.BLACK));

        polygonMarker.setIcon(bitmapDrawable);

        // One layout holds two panels, a read-only summary and an edit form, and the code switches
        // between them by visibility.
        infoWindow = new MyInfoWindow(R.layout.speed_message_edit_window, mapView);
        polygonMarker.setDraggable(false);
        polygonMarker.setInfoWindow(infoWindow);
        mapView.getOverlays().add(polygonMarker);


        // These views come from the window's getView(), the layout instance the map shows when the
        // label marker is tapped.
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

        // The summary shows the stored name, alert address and options; the form starts filled
        // with the same name and address.
        textViewParamTitle.setText(getString(R.string.sent_on_title));
        textViewName.setText(Constance.selectedGeofenceModel.getCommentName());
        textViewEmail.setText(Constance.selectedGeofenceModel.getEmailOrNumber());
        textViewParam.setText(Constance.selectedGeofenceModel.getOptions());
        editTextName.setText(Constance.selectedGeofenceModel.getCommentName());
        editTextAlert.setText(Constance.selectedGeofenceModel.getEmailOrNumber());

        // Each visit starts on the summary panel, even if the form was open on the last visit.
        linearLayoutInfoWindow.setVisibility(View.VISIBLE);
        scrollViewEditWindow.setVisibility(View.GONE);


        // Switches to the edit form; nothing is sent until Set is pressed.
        imageViewEditFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayoutInfoWindow.setVisibility(View.GONE);
                scrollViewEditWindow.setVisibility(View.VISIBLE);
            }
        });


        imageViewDeleteFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network first; when offline, a dialog appears and no request is
                // built.
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callDeleteFenceAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }

            }
        });

        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callEditFenceInfoAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and returns to the summary; typed text stays in the fields
                // until initialization runs again.
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                linearLayoutInfoWindow.setVisibility(View.VISIBLE);
                scrollViewEditWindow.setVisibility(View.GONE);
            }
        });

        // Centres on the same centroid used to place the label marker.
        GeoPoint geoPoint = new GeoPoint(centroid().getLatitude(), centroid().getLongitude());
        mapController.setCenter(geoPoint);
        mapView.invalidate();

    }

    /* Check centroid of Polygon */
    public GeoPoint centroid() {
        // Area-weighted centroid from the shoelace formula, with longitude as x and latitude as y;
        // j wraps the last vertex to the first so the ring closes. For the square
        // (0,0),(1,0),(1,1),(0,1) in lon,lat, the sums give cx = 3, cy = 3 and area 1, so scale is
        // 1/6 and the result is (lat 0.5, lon 0.5).
        double cx = 0d;
        double cy = 0d;
        for (int i = 0; i < oPolygon.getPoints().size(); i++) {
            int j = (i + 1) % oPolygon.getPoints().size();
            double partialSum = oPolygon.getPoints().get(i).getLongitude() * oPolygon.getPoints().get(j).getLatitude()
                    - oPolygon.getPoints().get(j).getLongitude() * oPolygon.getPoints().get(i).getLatitude();
            cx += (oPolygon.getPoints().get(i).getLongitude() + oPolygon.getPoints().get(j).getLongitude()) * partialSum;
            cy += (oPolygon.getPoints().get(i).getLatitude() + oPolygon.getPoints().get(j).getLatitude()) * partialSum;
        }

        // Vertex order only flips signs: a clockwise ring gives a negative area and negative
        // partial sums, which cancel. Fewer than three non-collinear points give zero area, so the
        // division yields infinite or NaN coordinates.
        double sixTimesArea = polygonArea() * 6.0;
        double scale = 1f / sixTimesArea;
        return new GeoPoint(cy * scale, cx * scale);
    }

    /* Calculate Area of polygon */
    protected double polygonArea() {
        // Signed shoelace area in squared degrees, positive for counter-clockwise order; it uses
        // the same cross term as the partial sums in centroid, so the signs match there.
        double area = 0.0;
        for (int i = 0; i < oPolygon.getPoints().size(); i++) {
            int j = (i + 1) % oPolygon.getPoints().size();
            area += ((oPolygon.getPoints().get(i).getLongitude() * oPolygon.getPoints().get(j).getLatitude())
                    - (oPolygon.getPoints().get(i).getLatitude() * oPolygon.getPoints().get(j).getLongitude()));
        }
        area /= 2.0d;
        return area;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.textViewBack:
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Back discards the selection and all edit state, so edit icons and snapshots
                // never carry over to the next fence.
                Constance.selectedGeofenceModel = new GeofenceModel();
                isEditMode = false;
                infoWindow.close();
                mapView.getOverlays().clear();
                polygonList.clear();
                beforeEditPolygonList.clear();
                imageViewCloseEdit.setVisibility(View.INVISIBLE);
                imageViewEditPolygon.setVisibility(View.VISIBLE);
                imageViewSavePolygon.setVisibility(View.INVISIBLE);

                // Jumps to page 2 of the activity's pager without animation; a successful delete,
                // info edit or polygon save ends with the same jump.
                TabFourActivity.viewPager.setCurrentItem(2, false);

                break;
            case R.id.imageViewCloseEdit:
                isEditMode = false;
                imageViewCloseEdit.setVisibility(View.INVISIBLE);
                imageViewEditPolygon.setVisibility(View.VISIBLE);
                imageViewSavePolygon.setVisibility(View.INVISIBLE);
                // Undo copies the snapshot into a fresh list, so later drags cannot change
                // beforeEditPolygonList.
                polygonList=new ArrayList<>();
                polygonList.addAll(beforeEditPolygonList);
                // Clearing and re-adding the overlays removes the draggable vertex markers, which
                // no field holds.
                mapView.getOverlays().clear();
                mapView.getOverlays().add(trackerMarker);
                oPolygon.setPoints(polygonList);
                mapView.getOverlays().add(oPolygon);
                mapView.getOverlays().add(polygonMarker);
                // Pans to the last restored vertex, so the list needs at least one point here.
                mapController.animateTo(polygonList.get(polygonList.size()-1));


                break;
            case R.id.imageViewEditPolygon:
                // A second tap while editing does nothing, so vertex markers are never doubled.
                if (!isEditMode) {
                    isEditMode = true;

                    infoWindow.close();
                    // The snapshot is a separate list, so drags that set items in polygonList
                    // leave it unchanged.
                    beforeEditPolygonList = new ArrayList<>();
                    beforeEditPolygonList.addAll(polygonList);

                    imageViewCloseEdit.setVisibility(View.VISIBLE);
                    imageViewSavePolygon.setVisibility(View.VISIBLE);
                    // The label marker stays hidden during editing and returns only through
                    // close-edit or a new initialization.
                    mapView.getOverlays().remove(polygonMarker);
                    Drawable markerDrawable = getResources().getDrawable(R.drawable.icn_marker_round);

                    for (int i = 0; i < polygonList.size(); i++) {
                        // finalI fixes this marker's vertex index for its drag listener, because
                        // the changing loop variable cannot be captured.
                        final int finalI = i;
                        Marker pointMarker = new Marker(mapView);
                        pointMarker.setPosition(polygonList.get(i));
                        pointMarker.setIcon(markerDrawable);
                        pointMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        pointMarker.setInfoWindow(null);
                        pointMarker.setDraggable(true);
                        pointMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                            @Override
                            public void onMarkerDrag(Marker marker) {

                            }

                            @Override
                            public void onMarkerDragEnd(Marker marker) {
                                // Replaces only this vertex, then gives the polygon the whole list
                                // again and puts it back at its own overlay index, so the drawing
                                // order stays the same.
                                polygonList.set(finalI, marker.getPosition());
                                oPolygon.setPoints(polygonList);
                                mapView.getOverlays().set(mapView.getOverlays().indexOf(oPolygon), oPolygon);
                                mapController.animateTo(marker.getPosition());
                                mapView.invalidate();


                            }

                            @Override
                            public void onMarkerDragStart(Marker marker) {

                            }
                        });
                        mapView.getOverlays().add(pointMarker);
                        mapView.invalidate();

                    }
                }

                break;

            case R.id.imageViewSavePolygon:
                // Writes the vertices back in the longitude,latitude format that initialization
                // parses; the points (lat 20.25, lon 10.5) and (lat 21, lon 11) give
                // "10.5,20.25,11.0,21.0", because doubles print with a decimal part.
                String points = "";
                for (int i = 0; i < polygonList.size(); i++) {
                    // The empty check only decides whether a leading comma is needed, so the first
                    // pair has none.
                    if (points.equalsIgnoreCase("")) {
                        points = points + polygonList.get(i).getLongitude() + "," + polygonList.get(i).getLatitude();
                    } else {
                        points = points + "," + polygonList.get(i).getLongitude() + "," + polygonList.get(i).getLatitude();
                    }
                }

                // The map and edit state change only when the 217 reply succeeds in
                // onTaskComplete, so a failed save leaves the user in edit mode.
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callEditPolygonFenceAPI(points);
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }


                break;

            default:
                break;
        }
    }


    /**
     * The map shows the view built by the base class. onOpen is left empty, so opening the window
     * changes none of the text that initialization set.
     */
    class MyInfoWindow extends MarkerInfoWindow {
        View view;
        MapView mapView;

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
            // Closing does only the base work; whichever panel was visible stays that way until
            // initialization resets it.
            super.onClose();
        }
    }

    /**
     * Sends the edited name and alert text with the fence's stored options, id and user under type
     * editmap_for_single; the reply arrives in onTaskComplete as request code 216.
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
            HashMap<String, String> params = new HashMap<>();
            // The JSON is encrypted by UTILS.AES256Encryption, URL-encoded as UTF-8 and sent as
            // the single data parameter. The delete and polygon calls use the same envelope, and
            // replies are unwrapped in reverse order.
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(params, 216, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by fence id alone under type delete_single_fence_data, answered as request code 214;
     * unlike the edit calls, it sends no user id.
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
     * Sends the serialised vertices under params, along with the fence's type, answered as request
     * code 217. Here the driver's tracking name goes under server_type, while the info edit sends
     * it as trackinguname.
     */
    private void callEditPolygonFenceAPI(String points) {

        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("row_id", Constance.selectedGeofenceModel.getId());
            jsonObject.put("params", points);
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
     * Each branch unwraps the reply in reverse of the request: read data, URL-decode, decrypt,
     * then parse. Status 200 means success, and any other status shows the server's message as a
     * toast; a null response or an unknown code is ignored.
     */
    @Override
    public void onTaskComplete(String response, int requestCode) {
        if (requestCode == 214 && response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String encryptedData = jsonObject.getString("data");
                String decryptedData = UTILS.AES256Decryption(URLDecoder.decode(encryptedData, "UTF-8"));
                JSONObject decryptedObject = new JSONObject(decryptedData);
                int statusCode = decryptedObject.getInt("status");
                String message = decryptedObject.getString("message");
                if (statusCode == 200) {
                    // After a delete, the selection is reset and the map emptied before the page
                    // changes.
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
                JSONObject jsonObject = new JSONObject(response);
                String encryptedData = jsonObject.getString("data");
                String decryptedData = UTILS.AES256Decryption(URLDecoder.decode(encryptedData, "UTF-8"));
                JSONObject decryptedObject = new JSONObject(decryptedData);
                int statusCode = decryptedObject.getInt("status");
                String message = decryptedObject.getString("message");
                if (statusCode == 200) {

                    // The keyboard may still be open from the edit form, so it is hidden before
                    // the page changes.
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
        } else if (requestCode == 217 && response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String encryptedData = jsonObject.getString("data");
                String decryptedData = UTILS.AES256Decryption(URLDecoder.decode(encryptedData, "UTF-8"));
                JSONObject decryptedObject = new JSONObject(decryptedData);
                int statusCode = decryptedObject.getInt("status");
                String message = decryptedObject.getString("message");
                if (statusCode == 200) {
                    // A saved polygon leaves edit mode, empties both vertex lists and puts the
                    // toolbar icons back in their viewing state before the page changes.
                    isEditMode = false;
                    beforeEditPolygonList.clear();
                    polygonList.clear();
                    Constance.selectedGeofenceModel = new GeofenceModel();

                    mapView.getOverlays().clear();

                    imageViewCloseEdit.setVisibility(View.INVISIBLE);
                    imageViewEditPolygon.setVisibility(View.VISIBLE);
                    imageViewSavePolygon.setVisibility(View.INVISIBLE);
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
