// Stand-in for the Google Maps SDK class CameraUpdateFactory (Play services can't run here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, map) -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    /**
     * Centres the bounds with no tilt or bearing, at the largest zoom at which they fit the map's view less the
     * padding (256 dp of world width at zoom 0); before the view has a size the zoom stays as it is.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, map) -> {
            float zoom = current.zoom;
            int width = map.viewWidth() - 2 * padding;
            int height = map.viewHeight() - 2 * padding;
            // The SDK throws IllegalStateException when this update meets a map with no size yet;
            // this stub keeps the zoom.
            if (width > 0 && height > 0) {
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                if (lngSpan < 0) lngSpan += 360.0;
                double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
                double worldDp = 256.0;
                double zoomX = lngSpan > 0 ? log2(width / map.density() / worldDp / (lngSpan / 360.0)) : Double.MAX_VALUE;
                double zoomY = latSpan > 0 ? log2(height / map.density() / worldDp / (latSpan / (2 * Math.PI))) : Double.MAX_VALUE;
                zoom = (float) Math.min(zoomX, zoomY);
            }
            return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
        });
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
