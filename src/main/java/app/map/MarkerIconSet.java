/*
 * Holds one shared table of vehicle marker icons, loaded once from drawable resources when the
 * class is initialized. The HEADING constants are indexes into that table, and VehicleMarker picks
 * an icon by heading sector.
 */
package app.map;

import com.taltaro.cityss.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

abstract class MarkerIconSet {
    // Icon slots by heading sector, named after the sector's centre in degrees
    public static final int HEADING_0 = 1;
    public static final int HEADING_60 = 2;
    public static final int HEADING_120 = 4;
    public static final int HEADING_180 = 5;
    public static final int HEADING_240 = 6;
    public static final int HEADING_300 = 8;
    private static final BitmapDescriptor[] icons;

    static {
        // Slots 0, 3 and 7 are null. Every HEADING constant points at a filled slot, so any new
        // constant must avoid those three indexes.
        icons = new BitmapDescriptor[] {
                null,
                BitmapDescriptorFactory.fromResource(R.drawable.vh_arriba),
                BitmapDescriptorFactory.fromResource(R.drawable.vh_derarriba),
                null,
                BitmapDescriptorFactory.fromResource(R.drawable.vh_derabajo),
                BitmapDescriptorFactory.fromResource(R.drawable.vh_centro),
                BitmapDescriptorFactory.fromResource(R.drawable.vh_izabajo),
                null,
                BitmapDescriptorFactory.fromResource(R.drawable.vh_izarriba)
        };
    }

    /**
     * Returns the same shared array whatever the arguments are. Every VehicleMarker holds that one
     * array, so writing into it would change the icons for all of them.
     */
    static BitmapDescriptor[] getIcons(String concesion, String city) {
        return icons;
    }
}
