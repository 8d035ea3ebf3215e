// Stand-in for com.google.android.gms.maps.GoogleMap: the real map needs the Google Play services
// app, which does not run here. Keeps the camera, the map settings, the markers and the listeners.
// A camera move that changes the position calls the idle listener once, posted to the main looper
// like the end of a real move. Nothing is drawn; touches pan, long-press and drag markers (onTouch).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;
    /** A new map looks at the whole world: latitude 0, longitude 0, zoom 2. */
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private boolean idlePending;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerDragListener markerDragListener;
    private final List<Marker> markers = new ArrayList<>();
    private float downX, downY, lastX, lastY;
    private boolean panning, held;
    private Runnable longPress;
    private Marker dragged;

    GoogleMap() {
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Moves at once. A move to where the camera already is changes nothing and reports nothing,
     * so two maps that follow each other's moves settle instead of echoing for ever. Several
     * moves before the main looper runs give one idle call, which reads the final position.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.position.equals(cameraPosition)) {
            return;
        }
        cameraPosition = update.position;
        if (!idlePending) {
            idlePending = true;
            mainHandler.post(() -> {
                idlePending = false;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    /**
     * A finger on the map view, as the real map takes it. Held still for the long-press time, on a
     * draggable marker it starts a drag (moves drag the marker, lifting ends the drag), elsewhere it
     * calls the long-click listener. Moved more than 8 pixels first, it pans the camera.
     */
    boolean onTouch(MotionEvent event, int width, int height) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                panning = held = false;
                longPress = () -> hold(pointAt(x, y, width, height));
                mainHandler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setPosition(pointAt(x, y, width, height));
                    if (markerDragListener != null) markerDragListener.onMarkerDrag(dragged);
                } else if (!held && (panning || Math.hypot(x - downX, y - downY) > 8)) {
                    panning = true;
                    mainHandler.removeCallbacks(longPress);
                    LatLng target = pointAt(width / 2f - (x - lastX), height / 2f - (y - lastY), width, height);
                    moveCamera(new CameraUpdate(CameraPosition.fromLatLngZoom(target, cameraPosition.zoom)));
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mainHandler.removeCallbacks(longPress);
                if (dragged != null && markerDragListener != null) markerDragListener.onMarkerDragEnd(dragged);
                dragged = null;
                break;
        }
        return true;
    }

    private void hold(LatLng point) {
        held = true;
        double reach = 24 * degreesPerPixel();
        for (Marker marker : markers) {
            LatLng at = marker.getPosition();
            if (marker.isDraggable() && Math.abs(at.latitude - point.latitude) < reach
                    && Math.abs(at.longitude - point.longitude) < reach) dragged = marker;
        }
        if (dragged != null) {
            if (markerDragListener != null) markerDragListener.onMarkerDragStart(dragged);
        } else if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /** A plain projection, north up: at zoom z one pixel spans 360 / (256 * 2^z) degrees both ways. */
    private LatLng pointAt(float x, float y, int width, int height) {
        LatLng target = cameraPosition.target;
        return new LatLng(target.latitude - (y - height / 2f) * degreesPerPixel(),
                target.longitude + (x - width / 2f) * degreesPerPixel());
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, cameraPosition.zoom));
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }
}
