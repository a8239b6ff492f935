package com.quarezo.customInfoWindow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.prinenix.onlinetracking.R;

/**
 * A Google map (a child SupportMapFragment) with a layer above it where an InfoWindowManager
 * shows info-window fragments over their markers. Used as a {@code <fragment>} in layouts.
 */
public class MapInfoWindowFragment extends Fragment {

    private SupportMapFragment mapFragment;
    private InfoWindowManager infoWindowManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());

        FrameLayout mapArea = new FrameLayout(inflater.getContext());
        mapArea.setId(R.id.infoWindowMapArea);
        view.addView(mapArea, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Touches inside a window stay with the window instead of scrolling a parent pager.
        DisallowInterceptLayout windowContainer = new DisallowInterceptLayout(inflater.getContext());
        windowContainer.setId(R.id.infoWindowContainer);
        windowContainer.setDisallowParentIntercept(true);
        windowContainer.setVisibility(View.GONE);
        view.addView(windowContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.infoWindowMapArea);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.infoWindowMapArea, mapFragment).commitNow();
        }

        infoWindowManager = new InfoWindowManager(getChildFragmentManager(), windowContainer, mapArea);
        mapFragment.getMapAsync(infoWindowManager);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mapFragment.getMapAsync(callback);
    }

    public InfoWindowManager infoWindowManager() {
        return infoWindowManager;
    }
}
