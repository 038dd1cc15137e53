// Stand-in for the Google Maps SDK class UiSettings (Play services can't run here).
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {}

    /** Nothing reads the map toolbar setting here. */
    public void setMapToolbarEnabled(boolean enabled) {}

    /** No zoom controls are drawn here. */
    public void setZoomControlsEnabled(boolean enabled) {}
}
