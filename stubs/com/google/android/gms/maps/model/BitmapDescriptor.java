// Stand-in for the Google Maps SDK class BitmapDescriptor (Play services can't run here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Remembers where the icon comes from: a bitmap, a drawable resource id or a default-marker hue. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** For tests: the bitmap of fromBitmap, else null. */
    public Bitmap getBitmap() { return bitmap; }

    /** For tests: the resource id of fromResource, else 0. */
    public int getResourceId() { return resourceId; }

    /** For tests: the hue of defaultMarker, else NaN. */
    public float getHue() { return hue; }
}
