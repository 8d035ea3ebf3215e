// Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaCamera: the street view needs
// the Google Play services app, which does not run here. Where the panorama camera looks: zoom,
// tilt and bearing (degrees), compared by value, built with builder().
package com.google.android.gms.maps.model;

/**
 * Keeps zoom, tilt and bearing exactly as given, with no range check or wrapping, whereas the
 * library's camera rejects a tilt outside -90 to 90 degrees and brings the bearing into 0 to 360.
 */
public final class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(zoom, tilt, bearing);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreetViewPanoramaCamera)) {
            return false;
        }
        StreetViewPanoramaCamera other = (StreetViewPanoramaCamera) o;
        return Float.compare(zoom, other.zoom) == 0
                && Float.compare(tilt, other.tilt) == 0
                && Float.compare(bearing, other.bearing) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(zoom, tilt, bearing);
    }

    @Override
    public String toString() {
        return "StreetViewPanoramaCamera{zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }
}
