// Stand-in for the Google Maps SDK class BitmapDescriptor (Play services can't run here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Remembers the bitmap of fromBitmap; other icons carry none. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For tests: the bitmap of fromBitmap, else null. */
    public Bitmap getBitmap() { return bitmap; }
}
