// Stand-in for com.google.android.gms.maps.CameraUpdateFactory: the Google Maps library needs the
// Google Play services app, which does not run here. Makes the camera move to a given position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
