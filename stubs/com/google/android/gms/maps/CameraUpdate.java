// Stand-in for the Google Maps SDK class CameraUpdate (Play services can't run here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Computes the next camera position from the current one and the map's size in pixels. */
public final class CameraUpdate {
    interface Step {
        CameraPosition apply(CameraPosition current, GoogleMap map);
    }

    final Step step;

    CameraUpdate(Step step) {
        this.step = step;
    }
}
