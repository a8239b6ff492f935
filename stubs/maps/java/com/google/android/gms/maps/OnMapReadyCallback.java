// Stand-in for the Google Maps SDK (play-services-maps), because the real one needs Google Play
// services, a host program this machine lacks. It draws nothing; it only keeps state.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
