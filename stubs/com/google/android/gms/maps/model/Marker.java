// Stand-in for the Google Maps SDK class Marker (Play services can't run here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, with a copy of the options' values; owner is the map's marker list. */
    public Marker(List<Marker> owner, String id, MarkerOptions options) {
        this.owner = owner;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
    }

    public String getId() { return id; }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latlng) { this.position = latlng; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public void setSnippet(String snippet) { this.snippet = snippet; }

    public void setIcon(BitmapDescriptor iconDescriptor) { this.icon = iconDescriptor; }

    /** Nothing reads the anchor here. */
    public void setAnchor(float anchorU, float anchorV) {}

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
    }

    public boolean isVisible() { return visible; }

    /** Nothing reads the rotation here. */
    public void setRotation(float rotation) {}

    public void showInfoWindow() { if (visible) infoWindowShown = true; }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }

    /** For tests: the icon last set. */
    public BitmapDescriptor getIcon() { return icon; }
}
