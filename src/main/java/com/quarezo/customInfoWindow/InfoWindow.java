package com.quarezo.customInfoWindow;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

/**
 * A window to show over a marker: the marker, where the window sits relative to it, and the
 * fragment that draws the window's content.
 */
public class InfoWindow {

    private final Marker marker;
    private final MarkerSpecification markerSpec;
    private final Fragment windowFragment;

    public InfoWindow(Marker marker, MarkerSpecification markerSpec, Fragment windowFragment) {
        this.marker = marker;
        this.markerSpec = markerSpec;
        this.windowFragment = windowFragment;
    }

    public Marker getMarker() {
        return marker;
    }

    public MarkerSpecification getMarkerSpec() {
        return markerSpec;
    }

    public Fragment getWindowFragment() {
        return windowFragment;
    }

    /**
     * Offsets in px: the window's bottom centre sits offsetX to the right of the marker's point
     * and offsetY above it (usually the marker icon's height).
     */
    public static class MarkerSpecification {

        private final int offsetX;
        private final int offsetY;

        public MarkerSpecification(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }
    }
}
