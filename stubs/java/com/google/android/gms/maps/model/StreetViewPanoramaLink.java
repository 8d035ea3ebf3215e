// Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaLink: the street view needs the
// Google Play services app, which does not run here. A way from one panorama to a neighbour: the
// neighbour's id and the bearing (degrees) towards it.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLink {
    public final String panoId;
    public final float bearing;

    public StreetViewPanoramaLink(String panoId, float bearing) {
        this.panoId = panoId;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "StreetViewPanoramaLink{panoId=" + panoId + ", bearing=" + bearing + "}";
    }
}
