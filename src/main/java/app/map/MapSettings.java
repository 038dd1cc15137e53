package app.map;

/**
 * Shared static fields. Each starts at zero or null until assigned.
 */
public abstract class MapSettings {
    public static float minZoom;
    public static float maxZoom;
    public static float padding;
    public static float strokeWidth;
    public static String languageTag;
    public static String countryTag;
    public static int mapType;
    public static float markerScale;
    public static float markerAlpha;
    public static int zoomLevel;

}
