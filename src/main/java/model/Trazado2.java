/*
 * Collects a trace's points into a fixed-size buffer and republishes points as an exact-length
 * copy after every addition.
 */
package model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

public class Trazado2 {
    public LatLng[] points = new LatLng[0];
    private final LatLng[] buffer;
    private int count = 0;

    public Trazado2(int count) {
        this.buffer = new LatLng[count];
    }

    /**
     * Longitude comes before latitude, the reverse of LatLng; a call past the constructor's count
     * throws ArrayIndexOutOfBoundsException.
     */
    public void addPunto(double lon, double lat) {
        buffer[count++] = new LatLng(lat, lon);
        // A new array each time, so a points array read earlier never changes later.
        points = Arrays.copyOf(buffer, count);
    }
}
