// Stand-in for the Google Maps SDK (play-services-maps), because the real one needs Google Play
// services, a host program this machine lacks. It draws nothing; it only keeps state.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable id given to fromResource, 0 for fromBitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap given to fromBitmap, null for fromResource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
