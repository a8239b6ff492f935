// Stand-in for the Google Maps SDK (play-services-maps), because the real one needs Google Play
// services, a host program this machine lacks. It draws nothing; it only keeps state.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle; owner is the map's circle list. */
    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    /** In metres. */
    public double getRadius() {
        return options.getRadius();
    }

    public void remove() {
        owner.remove(this);
    }
}
