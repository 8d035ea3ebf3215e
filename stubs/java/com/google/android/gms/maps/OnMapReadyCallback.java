// Stand-in for com.google.android.gms.maps.OnMapReadyCallback: the Google Maps library needs the
// Google Play services app, which does not run here. Receives the map from MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
