// Stand-in for com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback: the street view
// needs the Google Play services app, which does not run here. Receives the panorama from
// StreetViewPanoramaView.getStreetViewPanoramaAsync.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
