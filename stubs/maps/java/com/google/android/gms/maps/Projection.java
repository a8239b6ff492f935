// Stand-in for the Google Maps SDK (play-services-maps), because the real one needs Google Play
// services, a host program this machine lacks. It draws nothing; it only keeps state.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/** Web Mercator pixels of the stand-in's camera: the target sits at the centre of the map view. */
public final class Projection {
    private final GoogleMap map;
    private final View view;

    Projection(GoogleMap map, View view) {
        this.map = map;
        this.view = view;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = worldSize(map.getCameraZoom(), view);
        LatLng target = map.getCameraTarget();
        return new Point((int) Math.round(view.getWidth() / 2.0 + (x(location.longitude) - x(target.longitude)) * scale),
                (int) Math.round(view.getHeight() / 2.0 + (y(location.latitude) - y(target.latitude)) * scale));
    }

    /** Width of the whole world in px at this zoom (256 dp at zoom 0). */
    static double worldSize(double zoom, View view) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Fractions of the world width, 0 at 180W. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Fractions of the world height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
