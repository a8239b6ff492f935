/*
 * Keeps its own list of OverlayItems, which osmdroid reads through createItem and size. A
 * confirmed single tap records the MapView it came from, and a tap on an item then opens an
 * AlertDialog on that view's context.
 */
package com.prinenix.onlinetracking;

import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.ArrayList;

/**
 * Draws the given marker drawable at each added point (the track's start and end pins); a tap on
 * a pin shows its snippet.
 */
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    private ArrayList<OverlayItem> overlayItemList = new ArrayList<>();
    private MapView mapView;

    public MyItemizedOverlay(Drawable marker) {
        super(marker);
    }

    public void addItem(GeoPoint p, String title, String snippet) {
        overlayItemList.add(new OverlayItem(title, snippet, p));
        // populate must follow every change to the list, or osmdroid keeps drawing the old set of
        // items.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return overlayItemList.get(i);
    }

    @Override
    public int size() {
        return overlayItemList.size();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        // onTap receives no MapView, so the one from this tap is kept to build the dialog.
        this.mapView = mapView;
        return super.onSingleTapConfirmed(e, mapView);
    }

    @Override
    protected boolean onTap(int index) {
        new AlertDialog.Builder(mapView.getContext()).setMessage(overlayItemList.get(index).getSnippet())
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        // Returning false means the map never snaps to one of these pins.
        return false;
    }
}
