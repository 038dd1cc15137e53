// Stand-in for the Google Maps SDK class PolylineOptions (Play services can't run here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK class, this stub has no geodesic, pattern, z-index or clickable options.
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private boolean visible = true;

    public PolylineOptions add(LatLng... points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions color(int color) { this.color = color; return this; }

    /** The width is not kept: nothing reads it here. */
    public PolylineOptions width(float width) { return this; }

    public PolylineOptions visible(boolean visible) { this.visible = visible; return this; }


    public List<LatLng> getPoints() { return points; }

    public int getColor() { return color; }

    public boolean isVisible() { return visible; }

}
