// Stand-in for com.google.android.gms.maps.model.MarkerOptions: the Google Maps library needs the
// Google Play services app, which does not run here. Fluent settings for a marker to add: its
// position and whether it may be dragged.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
