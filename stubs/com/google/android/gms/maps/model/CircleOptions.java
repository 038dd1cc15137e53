// Stand-in for the Google Maps SDK class CircleOptions (Play services can't run here).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;

    public CircleOptions center(LatLng center) { this.center = center; return this; }

    // Radius, stroke width and fill colour are not kept: nothing reads them here.
    public CircleOptions radius(double radius) { return this; }

    public CircleOptions strokeWidth(float width) { return this; }

    public CircleOptions fillColor(int color) { return this; }

    public LatLng getCenter() { return center; }
}
