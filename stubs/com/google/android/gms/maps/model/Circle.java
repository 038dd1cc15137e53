// Stand-in for the Google Maps SDK class Circle (Play services can't run here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private LatLng center;

    /** Made by GoogleMap.addCircle, with the options' centre; owner is the map's circle list. */
    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.getCenter();
    }

    public void setCenter(LatLng center) { this.center = center; }

    public LatLng getCenter() { return center; }

    /** Nothing reads the radius here. */
    public void setRadius(double radius) {}

    /** Nothing reads a circle's visibility here. */
    public void setVisible(boolean visible) {}

    public void remove() { owner.remove(this); }
}
