/*
 * Shows a speed or message geofence point on a Google map alongside a tracker pin, with a custom
 * info window that opens on a marker tap. onCreateView inflates the layout, and initialization
 * requests the map asynchronously. When the map arrives, onMapReady reads shared state in
 * Constance to place both markers, bind the info window and move the camera: D_lat/D_lon for the
 * green pin, and selectedGeofenceModel for the fence position and type. Back resets the shared
 * selection, clears the map and pops back.
 */
package com.quarezo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.constance.Constance;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quarezo.customInfoWindow.InfoWindow;
import com.quarezo.customInfoWindow.InfoWindowManager;
import com.quarezo.customInfoWindow.MapInfoWindowFragment;
import com.model.GeofenceModel;
import com.prinenix.onlinetracking.R;

public class SpeedMessageFenceGoogleMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener {

    View view;

    TextView textViewBack;

    private InfoWindowManager infoWindowManager;

    InfoWindow speedMessageEditInfoWindow;

    GoogleMap googleMap;

    /**
     * Fence marker that the info window is bound to.
     */
    Marker SpeedMessageMarker;

    /**
     * Index of the selected tracker, read from Constance when the view is created and handed to
     * the info window's fragment.
     */
    public int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_layout_speed_message_with_google, container, false);
        initialization();
        return view;
    }

    public void initialization() {
        position= Constance.selectedTrackerPosition;
        textViewBack = view.findViewById(R.id.textViewBack);

        MapInfoWindowFragment mapFragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMapSpeedMessage);
        // onMapReady runs later; until then googleMap is null.
        mapFragment.getMapAsync(this);
        infoWindowManager = mapFragment.infoWindowManager();
        infoWindowManager.setHideOnFling(true);


        //click events
        textViewBack.setOnClickListener(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        UiSettings settings = this.googleMap.getUiSettings();
        settings.setMapToolbarEnabled(false);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green));
        markerOptions.position(new LatLng(Constance.D_lat, Constance.D_lon));
        googleMap.addMarker(markerOptions);

        double lat = Double.parseDouble(Constance.selectedGeofenceModel.getLastLatitude());
        double lon = Double.parseDouble(Constance.selectedGeofenceModel.getLastLongitude());

        MarkerOptions markerOptionsSpeed = new MarkerOptions();
        // Type is compared case-insensitively: "Speed" picks the speed icon, and any other value
        // picks the message icon.
        if (Constance.selectedGeofenceModel.getType().equalsIgnoreCase("Speed"))
            markerOptionsSpeed.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_fence_speed));
        else
            markerOptionsSpeed.icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_fence_message));

        markerOptionsSpeed.position(new LatLng(lat, lon));
        SpeedMessageMarker = googleMap.addMarker(markerOptionsSpeed);

        int markerOffX = (int) getResources().getDimension(R.dimen.marker_offset_x);
        int markerOffY = (int) getResources().getDimension(R.dimen.marker_offset_y);
        InfoWindow.MarkerSpecification markerSpecification = new InfoWindow.MarkerSpecification(markerOffX, markerOffY);

        // The window is bound only to the fence marker, yet onMarkerClick toggles it for a tap on
        // either marker.
        speedMessageEditInfoWindow = new InfoWindow(SpeedMessageMarker, markerSpecification, new CustomInfoWindowFragment(position));

        this.googleMap.setOnMarkerClickListener(this);

        // Centres on the fence point at zoom level 14.
        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 14));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewBack:
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Resets the shared selection so a later screen starts with an empty model.
                Constance.selectedGeofenceModel = new GeofenceModel();
                // Back may come before the map has been delivered.
                if (googleMap != null)
                    googleMap.clear();
                if (speedMessageEditInfoWindow != null)
                    infoWindowManager.hide(speedMessageEditInfoWindow);
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true suppresses the map's default marker handling, so only the custom window
        // appears.
        if (speedMessageEditInfoWindow != null)
            infoWindowManager.toggle(speedMessageEditInfoWindow, true);
        return true;
    }


}
