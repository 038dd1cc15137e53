// Stand-in for the Google Maps SDK class Polyline (Play services can't run here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    /**
     * Points and colour stay fixed here, while the SDK Polyline can change them with setPoints and
     * setColor.
     */
    private final int color;
    private boolean visible;

    /** Made by GoogleMap.addPolyline, with a copy of the options' values; owner is the map's polyline list. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.visible = options.isVisible();
    }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }

    public void remove() { owner.remove(this); }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public int getColor() { return color; }

}
