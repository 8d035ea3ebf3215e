// Stand-in for com.google.android.gms.maps.StreetViewPanorama: the real street view needs the
// Google Play services app, which does not run here. Every place has a panorama here: a position is
// snapped to a grid of 0.00001 degrees, the panorama id is that grid point written as
// "latitude,longitude", and each panorama links to its neighbours 0.0001 degrees north (bearing 0)
// and south (bearing 180). So an id sent to another device opens the same panorama there. A change
// of panorama or of camera calls its listener, posted to the main looper; setting what is already
// shown calls nothing, so two panoramas that follow each other settle. A finger dragged across the
// view turns the camera (onTouch).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Locale;
import java.util.Objects;

public class StreetViewPanorama {
    private static final double LINK_STEP = 0.0001;

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean zoomGesturesEnabled = true;
    /** Null until a position is set, and after a position with no panorama. */
    private StreetViewPanoramaLocation location;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
    private OnStreetViewPanoramaChangeListener changeListener;
    private OnStreetViewPanoramaCameraChangeListener cameraChangeListener;
    private float lastX;

    StreetViewPanorama() {
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    /** Shows the panorama nearest the position; a position that is not a finite number has none. */
    public void setPosition(LatLng position) {
        show(position == null ? null : panoramaAt(position.latitude, position.longitude));
    }

    /** Shows the panorama with this id; an id that names no panorama shows none. */
    public void setPosition(String panoId) {
        StreetViewPanoramaLocation next = null;
        String[] parts = panoId == null ? new String[0] : panoId.split(",");
        if (parts.length == 2) {
            try {
                next = panoramaAt(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            } catch (NumberFormatException e) {
                next = null;
            }
        }
        show(next);
    }

    /** Turns the camera at once, whatever the duration. */
    public void animateTo(StreetViewPanoramaCamera next, long duration) {
        if (next.equals(camera)) {
            return;
        }
        camera = next;
        mainHandler.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onStreetViewPanoramaCameraChange(next);
            }
        });
    }

    /** Dragging across the whole view's width turns the camera 90 degrees, the other way to the finger. */
    boolean onTouch(MotionEvent event, int width) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && width > 0) {
            float bearing = ((camera.bearing + (lastX - event.getX()) * 90f / width) % 360 + 360) % 360;
            animateTo(new StreetViewPanoramaCamera(camera.zoom, camera.tilt, bearing), 0);
        }
        lastX = event.getX();
        return true;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setOnStreetViewPanoramaCameraChangeListener(
            OnStreetViewPanoramaCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    private void show(StreetViewPanoramaLocation next) {
        String shownId = location == null ? null : location.panoId;
        String nextId = next == null ? null : next.panoId;
        location = next;
        if (Objects.equals(shownId, nextId)) {
            return;
        }
        mainHandler.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(next);
            }
        });
    }

    private static StreetViewPanoramaLocation panoramaAt(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isInfinite(latitude)
                || Double.isNaN(longitude) || Double.isInfinite(longitude)) {
            return null;
        }
        String id = panoId(latitude, longitude);
        String[] point = id.split(",");
        LatLng snapped = new LatLng(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
        StreetViewPanoramaLink[] links = {
            new StreetViewPanoramaLink(panoId(snapped.latitude + LINK_STEP, snapped.longitude), 0f),
            new StreetViewPanoramaLink(panoId(snapped.latitude - LINK_STEP, snapped.longitude), 180f),
        };
        return new StreetViewPanoramaLocation(links, snapped, id);
    }

    private static String panoId(double latitude, double longitude) {
        return String.format(Locale.ROOT, "%.5f,%.5f", latitude, longitude);
    }
}
