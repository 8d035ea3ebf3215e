// Stand-in for com.google.android.gms.maps.CameraUpdate: the Google Maps library needs the Google
// Play services app, which does not run here. A camera move, made by CameraUpdateFactory and
// applied by GoogleMap.moveCamera: the position the camera goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
