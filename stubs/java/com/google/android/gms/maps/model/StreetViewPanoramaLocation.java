// Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaLocation: the street view needs
// the Google Play services app, which does not run here. The panorama being shown: its id, its
// position and the links to neighbouring panoramas.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
    public final StreetViewPanoramaLink[] links;
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links, LatLng position, String panoId) {
        this.links = links;
        this.position = position;
        this.panoId = panoId;
    }

    @Override
    public String toString() {
        return "StreetViewPanoramaLocation{panoId=" + panoId + ", position=" + position
                + ", links=" + java.util.Arrays.toString(links) + "}";
    }
}
