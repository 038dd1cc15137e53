/*
 * Builds every server URL as base address, then path, then query string. The two fixed URLs are
 * fields filled by reset, while each builder method reads baseUrl on every call. After a reset the
 * builders follow the new base at once, but a string copied earlier from a field keeps the old
 * one. All parameters, those of POST calls included, go into the query.
 */
package api;

import android.location.Location;
import android.net.Uri;

/**
 * Builds the URL of every server call from one base address. The base is read from the Java
 * system property "cityss.server" (for example -Dcityss.server=http://127.0.0.1:8080/) when this
 * class loads and again on every reset(); without the property it is DEFAULT_BASE. Null
 * parameters are left out of the query.
 */
public final class ServerConfig {

    public static final String SERVER_PROPERTY = "cityss.server";
    public static final String DEFAULT_BASE = "http://transit.example/jersey/";

    /**
     * Always ends with '/', so build appends a path straight after it.
     */
    private static String baseUrl;

    /** Stops of every line with their vehicles, with no line or position (offline mode). */
    public static String nearbyStopsUrl;

    /** Server notifications. */
    public static String notificationsUrl;

    static {
        // Static initializers run in text order, so a URL field declared below this block with its
        // own initializer would overwrite the value reset gives it.
        reset();
    }

    private ServerConfig() {
    }

    /** Reads the base address again and rebuilds the fixed URLs from it. */
    public static void reset() {
        String base = System.getProperty(SERVER_PROPERTY);
        // An unset or empty property falls back to DEFAULT_BASE.
        if (base == null || base.isEmpty()) base = DEFAULT_BASE;
        // A base given without a trailing slash gets one, so "cities" lands after a '/' instead of
        // merging into the last path segment.
        if (!base.endsWith("/")) base += "/";
        baseUrl = base;
        nearbyStopsUrl = build("stops/nearby");
        notificationsUrl = build("notifications");
    }

    /** Cities near a position, nearest first. */
    public static String buildCitiesUrl(String lat, String lon) {
        return build("cities", "lat", lat, "lon", lon);
    }

    /** Data of one city; cityUrl is the city's "url" (city list) or "url_base" (city data). */
    public static String getCityDataUrl(String cityUrl) {
        return build("city", "cityUrl", cityUrl);
    }

    public static String getExperiencesUrl(String cityUrl) {
        return build("experiences", "cityUrl", cityUrl);
    }

    /** Trace of one line variant. */
    public static String getRouteUrl(String cityUrl, String lineId, String variant) {
        return build("lines/trace", "cityUrl", cityUrl, "line", lineId, "variant", variant);
    }

    public static String cityVersion() {
        return build("city/version");
    }

    /** Positions of every vehicle. */
    public static String vehiclePositions() {
        return build("vehicles");
    }

    /** Stops of one line with the vehicles coming to them. */
    public static String buildNearbyStopsUrl(String lineId, String lat, String lon, String lang) {
        return build("stops/nearby", "line", lineId, "lat", lat, "lon", lon, "lang", lang);
    }

    /** Next arrivals at a stop; "NULO" as line or vehicle means no filter. */
    public static String buildArrivalsUrl(String stopId, String lineId, String vehicleId) {
        return build("stops/arrivals", "stop", stopId, "line", lineId, "vehicle", vehicleId);
    }

    /** Lines near a position. */
    public static String buildNearbyUrl(String lat, String lon, String company) {
        return build("lines/nearby", "lat", lat, "lon", lon, "company", company);
    }

    /** Variants of the lines of one concession. */
    public static String buildConcesionUrl(String concesionId) {
        return build("lines/variants", "concesion", concesionId);
    }

    /** Stops of a line variant with their state for the given position. */
    public static String buildDetailUrl(String lineCode, String lat, String lon) {
        return build("lines/stops", "line", lineCode, "lat", lat, "lon", lon);
    }

    public static String buildHorariosUrl(String lineId, String lang) {
        return build("timetables", "line", lineId, "lang", lang);
    }

    /** Timetables of the walking routes. */
    public static String buildHorariosPieUrl(String lang) {
        return build("timetables/walking", "lang", lang);
    }

    /** Points of sale within radius metres of a position. */
    public static String buildPuntosVentaUrl(String lat, String lon, String radius) {
        return build("sales-points", "lat", lat, "lon", lon, "radius", radius);
    }

    /** Detail of one experience entry. */
    public static String buildExperienciaUrl(String code) {
        return build("experiences/detail", "code", code);
    }

    /** Report of the device position (sent as a POST). */
    public static String deviceLocation(String cityId, String lat, String lon, String deviceId) {
        return build("device/location", "city", cityId, "lat", lat, "lon", lon, "device", deviceId);
    }

    /** Walking route between two positions. */
    public static String route(Location from, Location to, String lang, String cityId) {
        // A null Location leaves out both of its coordinates; a present one is written by
        // String.valueOf, e.g. -34.5 as "-34.5".
        return build("walking-route",
                "fromLat", from == null ? null : String.valueOf(from.getLatitude()),
                "fromLon", from == null ? null : String.valueOf(from.getLongitude()),
                "toLat", to == null ? null : String.valueOf(to.getLatitude()),
                "toLon", to == null ? null : String.valueOf(to.getLongitude()),
                "lang", lang, "city", cityId);
    }

    /** path plus name/value pairs as a query. */
    private static String build(String path, String... params) {
        // params alternate name and value. A pair with a null value is skipped, while an empty
        // string is kept as "name=".
        StringBuilder sb = new StringBuilder(baseUrl).append(path);
        char sep = '?';
        // The i + 1 < length test drops a trailing name that has no value, e.g. three params give
        // one pair.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) continue;
            // Only values go through Uri.encode (a space becomes %20, '&' becomes %26); names are
            // appended as written.
            sb.append(sep).append(params[i]).append('=')
                    .append(Uri.encode(params[i + 1]));
            // The first kept pair gets '?', each later one '&': build("cities", "lat", "1", "lon",
            // null) gives base + "cities?lat=1".
            sep = '&';
        }
        return sb.toString();
    }
}
