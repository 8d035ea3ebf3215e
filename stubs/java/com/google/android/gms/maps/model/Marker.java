// Stand-in for com.google.android.gms.maps.model.Marker: the Google Maps library needs the Google
// Play services app, which does not run here. A marker added to the stand-in map: it keeps its
// position (a drag moves it); nothing is drawn, so removing it only takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final boolean draggable;
    private final Collection<Marker> shown;
    private LatLng position;
    private boolean removed;

    public Marker(MarkerOptions options, Collection<Marker> shown) {
        this.position = options.getPosition();
        this.draggable = options.isDraggable();
        this.shown = shown;
        shown.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        removed = true;
        shown.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + (removed ? ", removed" : "") + "}";
    }
}
