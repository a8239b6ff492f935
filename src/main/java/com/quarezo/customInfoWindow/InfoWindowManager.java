package com.quarezo.customInfoWindow;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.prinenix.onlinetracking.R;

/**
 * Shows one InfoWindow at a time: its fragment goes into the container over the map, placed at
 * the window's marker. The position is worked out again on every layout of the container, so a
 * window whose size is only known after layout, or whose camera moved, still sits on its marker.
 */
public class InfoWindowManager implements OnMapReadyCallback {

    private final FragmentManager fragmentManager;
    private final DisallowInterceptLayout container;
    private GoogleMap googleMap;
    private InfoWindow currentWindow;
    private boolean hideOnFling = false;

    InfoWindowManager(FragmentManager fragmentManager, DisallowInterceptLayout container, View mapArea) {
        this.fragmentManager = fragmentManager;
        this.container = container;

        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                place();
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(mapArea.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (hideOnFling && currentWindow != null) {
                    hide(currentWindow);
                }
                return false;
            }
        });
        mapArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    /** When true, a fling on the map hides the shown window. */
    public void setHideOnFling(boolean hideOnFling) {
        this.hideOnFling = hideOnFling;
    }

    /** Hides the window if a window for its marker is shown, else shows it in place of any other. */
    public void toggle(InfoWindow infoWindow, boolean animated) {
        if (isShown(infoWindow)) {
            hide(infoWindow);
        } else {
            show(infoWindow, animated);
        }
    }

    public void hide(InfoWindow infoWindow) {
        if (!isShown(infoWindow)) {
            return;
        }
        fragmentManager.beginTransaction().remove(currentWindow.getWindowFragment()).commitNow();
        currentWindow = null;
        container.setVisibility(View.GONE);
    }

    private boolean isShown(InfoWindow infoWindow) {
        return currentWindow != null && currentWindow.getMarker().equals(infoWindow.getMarker());
    }

    private void show(InfoWindow infoWindow, boolean animated) {
        fragmentManager.beginTransaction().replace(R.id.infoWindowContainer, infoWindow.getWindowFragment()).commitNow();
        currentWindow = infoWindow;
        container.setVisibility(View.VISIBLE);
        place();
        if (animated) {
            container.setAlpha(0f);
            container.animate().alpha(1f).setDuration(200);
        }
    }

    private void place() {
        if (currentWindow == null || googleMap == null) {
            return;
        }
        Point point = googleMap.getProjection().toScreenLocation(currentWindow.getMarker().getPosition());
        InfoWindow.MarkerSpecification spec = currentWindow.getMarkerSpec();
        container.setX(point.x + spec.getOffsetX() - container.getWidth() / 2f);
        container.setY(point.y - spec.getOffsetY() - container.getHeight());
    }
}
