// Stand-in for com.google.android.gms.maps.model.Marker: the Google Maps library needs the Google
// Play services app, which does not run here. A marker added to the stand-in map: it keeps its
// position; nothing is drawn, so removing it only marks it removed.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private boolean removed;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        removed = true;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + (removed ? ", removed" : "") + "}";
    }
}
