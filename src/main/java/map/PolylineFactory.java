/*
 * Turns an array of map points and a colour into polyline options in one chained call, keeping the
 * array's order as the drawing order.
 */
package map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Builds the map line of a trace.
 */
public abstract class PolylineFactory {

    public static PolylineOptions createPolyline(LatLng[] points, int color) {
        return new PolylineOptions().add(points).color(color);
    }
}
