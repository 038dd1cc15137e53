// Stand-in for the Google Maps SDK class MarkerOptions (Play services can't run here).
package com.google.android.gms.maps.model;

/**
 * Unlike the Maps SDK MarkerOptions, this stub has no alpha, rotation, draggable, flat or z-index
 * options.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public MarkerOptions position(LatLng latlng) { this.position = latlng; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) { this.icon = iconDescriptor; return this; }

    /** The anchor is not kept: nothing reads it here. */
    public MarkerOptions anchor(float u, float v) { return this; }

    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public BitmapDescriptor getIcon() { return icon; }

    public boolean isVisible() { return visible; }
}
