/*
 * Builds polyline options for a straight two-point segment from one position to another in the
 * given colour, using PolylineFactory.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import map.PolylineFactory;

/**
 * The segment a vehicle runs next, from its position to the next one.
 */
public abstract class RouteLines {

    public static PolylineOptions create(LatLng from, LatLng to, int color) {
        return PolylineFactory.createPolyline(new LatLng[]{from, to}, color);
    }
}
