package app.map;

/**
 * The map area of the city in use, from its coordinates. Each starts at zero or null until assigned.
 */
public abstract class MapSettings {
    public static float limitNorth;
    public static float limitWest;
    public static float limitSouth;
    public static float limitEast;
    public static String centerLat;
    public static String centerLon;
    public static int padding;
    public static float originLat;
    public static float originLon;
    public static int baseLatitude;

}
