/*
 * Holds the active city's content in static fields and maps, refilled from the parsed JsonCityData
 * by reload. reload copies the metadata, then rebuilds images, lines, names, map coordinates and
 * stops in that order. Line traces come in separately through loadTraces or renderPaths and become
 * colored polylines keyed by line id. Because loadLines clears those polylines, traces have to be
 * supplied again after every reload. The experiences payload is stored by setExpdJson and indexed
 * into objects and locations, which getLocalizedText and findNearbyExperiences read, while the
 * stop lookups measure distances over stopLocations.
 */
package com.taltaro.cityss;

import app.location.ColorUtils;
import app.map.MapSettings;
import map.PolylineFactory;

import model.Trazado2;

import com.google.android.gms.maps.model.PolylineOptions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.JsonCityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * City content cache populated from the loaded city data.
 */
public abstract class CityData {

    /** Metadata of the active city. */
    public static String version;
    /**
     * CityManager uses this id as the key for the favorites it reads and writes, so favorites are
     * skipped while it is null.
     */
    public static String cityId;
    /**
     * After reload this always ends with a slash, so relative paths can be appended directly.
     */
    public static String baseUrl;
    public static String twitter;

    /** Lookup tables built from the city data. */
    public static final Map<String, String> names = new HashMap<>();
    /**
     * Keyed by line id in ascending string order; its size also decides the path opacity in
     * buildRenderedPaths.
     */
    public static final TreeMap<String, LineInfo> lines = new TreeMap<>();
    public static final HashMap<String, Bitmap> images = new HashMap<>();
    /**
     * Raw JSON of each stop, filled together with stopLocations by loadStops, so both maps hold
     * the same ids.
     */
    public static final TreeMap<String, JSONObject> stops = new TreeMap<>();
    public static final TreeMap<String, Location> stopLocations = new TreeMap<>();
    /**
     * Values may be null for experiences without a usable position; findNearbyExperiences skips
     * those.
     */
    private static final Map<String, Location> expdLocations = new HashMap<>();
    public static final Map<String, JSONObject> expdObjects = new HashMap<>();
    /**
     * Raw experiences text, null until setExpdJson is called; loadExpd does nothing while it is
     * null.
     */
    public static String expdJson = null;

    /** Paths rendered from the line traces. */
    public static final Map<String, PolylineOptions> renderedPaths = new TreeMap<>();

    /**
     * True only when RutasPie is present and equals "1"; any other value, including null, gives
     * false.
     */
    public static Boolean pieRoutesEnabled = false;

    /**
	 * Rebuilds all lookup tables from the loaded city data.
	 */
	static void reload() throws JSONException {
        version = JsonCityData.Version;
        cityId = JsonCityData.Id;
        twitter = JsonCityData.Twitter;
        String url = JsonCityData.URLBase;
        // URLBase must be non-null here, since endsWith is called on it; a base such as "host/app"
        // becomes "host/app/".
        if (!url.endsWith("/")) {
            url += "/";
        }
        baseUrl = url;
        pieRoutesEnabled = (JsonCityData.RutasPie != null) && JsonCityData.RutasPie.equals("1");
        // Each loader clears and refills its own tables, so a JSONException from one stops the
        // rest and leaves the later tables holding the previous city's content.
        loadImages();
        loadLines();
        loadNames();
        loadCoordinates();
        loadStops();
    }

    /** Stores the experiences payload and reloads its entries. */
    static void setExpdJson(String json) throws JSONException {
        expdJson = json;
        loadExpd();
    }

    /** Builds the rendered paths from already decoded traces. */
    static void renderPaths(Map traces) {
        // The map must already hold Trazado2 values keyed by line id; buildRenderedPaths casts
        // them unchecked, so any other value type fails with ClassCastException when its points
        // are read.
        buildRenderedPaths(traces);
    }

    /**
     * Decodes JSON traces keyed by line id and builds their rendered paths.
     */
    static void loadTraces(Map traces) {
        // Each value must be the JSON text of one trace; it is decoded into a Trazado2 first,
        // because buildRenderedPaths reads the decoded points.
        Map decoded = new TreeMap();
        for (Map.Entry<String, String> entry : ((Map<String, String>) traces).entrySet()) {
            String jsonString = entry.getValue();
            Trazado2 trazado = Convert_lineasjson2lineas.Json2Trazado(jsonString);
            decoded.put(entry.getKey(), trazado);
        }
        buildRenderedPaths(decoded);
    }

    /**
	 * Returns the text of an experience entry in the current language.
	 */
	static String getLocalizedText(String id) {
		// Returns null for an unknown id or a malformed entry, an empty string when the current
		// language has no text, and otherwise the first translation.
		JSONObject experienceObject = expdObjects.get(id);
		if (experienceObject == null) {
			return null;
		}
		try {
			JSONArray descripcionesDeIdioma = experienceObject.getJSONArray("d");
			// The "d" array holds the descriptions for all languages; JsonCityData picks the array
			// for the current language.
			JSONArray translations = JsonCityData.getTextosIdiomaActual(descripcionesDeIdioma);
			if (translations != null && translations.length() > 0) {
                return translations.getString(0);
            } else {
	            return "";
            }
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
	 * Returns the ids of experiences closer than 500 metres.
	 */
	static ArrayList findNearbyExperiences(Location location) {
        // Checks every stored experience; the result follows HashMap order, not distance, and the
        // location argument must be non-null.
        ArrayList nearbyIds = new ArrayList();
        for (Map.Entry<String, Location> entry : expdLocations.entrySet()) {
            String id = entry.getKey();
            if (entry.getValue() != null) {
	            float distance = location.distanceTo(entry.getValue());
	            // distanceTo gives metres and the test is strict, so an experience exactly 500 m
	            // away is left out.
	            if (distance < 500) {
		            nearbyIds.add(id);
	            }
            }
        }
		return nearbyIds;
	}

    /** Holds the selected stop plus whether it was found near the given location. */
    public static class NearestStop {
        /** Identificador de la parada más cercana o primera parada disponible. */
        public String stopId;
        /** {@code true} cuando la parada fue determinada con ubicación real. */
        public boolean found;
        /** Ubicación asociada a la parada seleccionada, si ya se conoce. */
        public Location location;

		/**
		 * When stopLocations is empty, stopId and location stay null even though found keeps the
		 * passed flag. A null or unknown id falls back to the lowest key in string order: with
		 * stops "10" and "2", of("1", false) selects "10". The Boolean is unboxed, so null would
		 * throw.
		 */
		public static NearestStop of(String stopId, Boolean found) {
			NearestStop result = new NearestStop();
			result.found = found;
			if (stopLocations.size() > 0) {
				if (stopId != null && stopLocations.containsKey(stopId)) {
					result.stopId = stopId;
					result.location = stopLocations.get(stopId);
                } else {
                    Map.Entry<String, Location> entry =
                            stopLocations.entrySet().iterator().next();
                    result.stopId = entry.getKey();
                    result.location = entry.getValue();
                }
            }
            return result;
        }
    }

	/**
	 * Finds the closest stop within range, falling back to the initial stop when possible.
	 */
	public static NearestStop findNearestStop(Location location, float maxDistance) {
		// "1" is the fallback stop id, used when there is no location or no stop is in range; the
		// result then has found set to false.
		return findNearestWithin(location, maxDistance, "1");
    }

    private static NearestStop findNearestWithin(Location location, float maxDistance, String fallbackStopId) {
        if (location == null) {
	        return NearestStop.of(fallbackStopId, false);
        }
        String stopId = null;
        // Starting the minimum at maxDistance makes the second test alone enforce the range. A
        // stop exactly at maxDistance is never chosen. With maxDistance 300 and stops at 250 m and
        // 120 m, the 120 m stop is returned with found true; with only a stop at 400 m, the
        // fallback is used.
        float minDistance = maxDistance;
        for (Map.Entry<String, Location> entry : stopLocations.entrySet()) {
            float distance = location.distanceTo(entry.getValue());
            if (distance < maxDistance && distance < minDistance) {
                minDistance = distance;
                stopId = entry.getKey();
            }
        }
        if (stopId == null) {
	        return NearestStop.of(fallbackStopId, false);
        }
        return NearestStop.of(stopId, true);
    }

	/**
	 * Returns the global closest stop for a given location.
	 */
	public static NearestStop findNearest(Location location) {
		// Unlike findNearestStop there is no distance limit; null is returned for a null location
		// or an empty stop table.
		if (location == null) {
            return null;
        }
		String stopId = null;
		float minDistance = -1f;
		for (Map.Entry<String, Location> entry : stopLocations.entrySet()) {
			// The first entry is taken while stopId is still null; after that the strict
			// comparison keeps the earlier key when distances tie.
			if (stopId == null || location.distanceTo(entry.getValue()) < minDistance) {
                minDistance = location.distanceTo(entry.getValue());
                stopId = entry.getKey();
            }
        }
        if (stopId == null) {
            return null;
        }
		return NearestStop.of(stopId, true);
	}

	private static void loadCoordinates() throws JSONException {
		// Every map setting is reset first, so a key missing from the new city does not carry over
		// a value from the previous one.
		MapSettings.baseLatitude = 0;
		MapSettings.limitNorth = 0.0F;
		MapSettings.limitWest = 0.0F;
		MapSettings.limitSouth = 0.0F;
		MapSettings.limitEast = 0.0F;
		MapSettings.centerLat = null;
		MapSettings.centerLon = null;
		MapSettings.padding = 0;
		MapSettings.originLat = 0.0F;
		MapSettings.originLon = 0.0F;
		JSONObject coordinates = JsonCityData.Coordenadas;
		if (coordinates == null) {
			return;
		}
        try {
	        // Values arrive as strings and are parsed here; a NumberFormatException ends the
	        // block, so settings read before the bad key keep their values and later ones stay at
	        // their defaults (a bad lim_S leaves lim_E onward unset).
	        if (coordinates.has("base_lat")) {
		        MapSettings.baseLatitude = Integer.parseInt(JsonCityData.Coordenadas.getString("base_lat"));
	        }
	        if (JsonCityData.Coordenadas.has("lim_N")) {
		        MapSettings.limitNorth = Float.parseFloat(JsonCityData.Coordenadas.getString("lim_N"));
	        }
	        if (JsonCityData.Coordenadas.has("lim_S")) {
		        MapSettings.limitSouth = Float.parseFloat(JsonCityData.Coordenadas.getString("lim_S"));
	        }
	        if (JsonCityData.Coordenadas.has("lim_E")) {
		        MapSettings.limitEast = Float.parseFloat(JsonCityData.Coordenadas.getString("lim_E"));
	        }
	        if (JsonCityData.Coordenadas.has("lim_W")) {
		        MapSettings.limitWest = Float.parseFloat(JsonCityData.Coordenadas.getString("lim_W"));
	        }
	        if (JsonCityData.Coordenadas.has("cnt_lat")) {
		        // The centre is kept as raw strings and stays null when absent.
		        MapSettings.centerLat = JsonCityData.Coordenadas.getString("cnt_lat");
	        }
	        if (JsonCityData.Coordenadas.has("cnt_lon")) {
		        MapSettings.centerLon = JsonCityData.Coordenadas.getString("cnt_lon");
	        }
	        if (JsonCityData.Coordenadas.has("padding")) {
		        MapSettings.padding = Integer.parseInt(JsonCityData.Coordenadas.getString("padding"));
	        }
	        if (JsonCityData.Coordenadas.has("lat_nodo_ori")) {
		        MapSettings.originLat = Float.parseFloat(JsonCityData.Coordenadas.getString("lat_nodo_ori"));
	        }
	        if (JsonCityData.Coordenadas.has("lon_nodo_ori")) {
		        MapSettings.originLon = Float.parseFloat(JsonCityData.Coordenadas.getString("lon_nodo_ori"));
	        }
        } catch (NumberFormatException nfe) {
           System.out.println("parse value is not valid : " + nfe);
        }
    }

    private static void loadExpd() throws JSONException {
        if (expdJson == null) {
            return;
        }
        // A payload without an "expd" array throws before the maps are cleared, so the earlier
        // entries survive.
        JSONObject jsonObject = new JSONObject(expdJson);
        JSONArray collection = jsonObject.getJSONArray("expd");
        expdObjects.clear();
        expdLocations.clear();
        for (int i = 0; i < collection.length(); i++) {
            JSONObject exp = collection.getJSONObject(i);
            // A repeated id replaces the earlier entry in both maps.
            String id = exp.getString("id");
            expdObjects.put(id, exp);
            Location location = null;
            // "lat" and "lon" must be present, even if empty, or getString throws and stops the
            // load.
            String latStr = exp.getString("lat");
            String lonStr = exp.getString("lon");
            if (!latStr.equals("") && !lonStr.equals("")) {
                // "pop" defaults to "1", so only an explicit "0" hides an entry's location.
                String popStr = "1";
                if (exp.has("pop")) {
	                popStr = exp.getString("pop");
                }
                if (!popStr.equals("0")) {
					location = new Location(id);
					// If parsing fails, the Location is still stored, with the unparsed coordinate
					// left at its default of 0.
					try {
                        location.setLatitude(Double.parseDouble(latStr));
                        location.setLongitude(Double.parseDouble(lonStr));
                    } catch (NumberFormatException nfe) {
                        System.out.println("parse value is not valid : " + nfe);
                    }
                }
            }
            // Entries without coordinates, or with "pop" set to "0", are stored with a null
            // location. They still resolve in getLocalizedText, but findNearbyExperiences skips them.
            expdLocations.put(id, location);
        }
    }

	/**
	 * Decodes all city images and rebuilds the in-memory image map.
	 */
    private static void loadImages() throws JSONException {
        // With no image array the previous images are kept, since this returns before clearing.
        if (JsonCityData.Imagenes == null) {
            return;
        }
        images.clear();
        for (int i = 0; i < JsonCityData.Imagenes.length(); i++) {
            JSONObject imgObject = JsonCityData.Imagenes.getJSONObject(i);
            // "d" holds Base64 image data; decodeBitmap may return null, and null is then stored
            // for that id.
            String imgString = imgObject.getString("d");
            Bitmap img = decodeBitmap(imgString);
            String id = imgObject.getString("id");
            images.put(id, img);
        }
    }

    /** Metadata for one loaded line. */
    public static class LineInfo {
        public String id;
        public String name;
        public String color;
        public String comment;
        public Boolean trazable;
    }

    private static void loadLines() throws JSONException {
        lines.clear();
        // Lineas must be non-null; each entry needs "id" and "col", or getString throws
        // JSONException.
        for (int i = 0; i < JsonCityData.Lineas.length(); i++) {
            JSONObject lineObject =  JsonCityData.Lineas.getJSONObject(i);
            LineInfo line = new LineInfo();
            line.id = lineObject.getString("id");
            line.color = lineObject.getString("col");
            // A missing "nom" gives an empty name, a missing "com" makes the comment the line id,
            // and "trz" makes a line non-traceable only when present and not "1".
            line.name = lineObject.has("nom") ? lineObject.getString("nom") : "";
            line.comment = lineObject.has("com") ? lineObject.getString("com") : line.id;
            line.trazable = lineObject.has("trz") ? lineObject.getString("trz").equals("1") : true;
            lines.put(line.id, line);
        }
        // Paths drawn with the old line colors are dropped, so traces must be rendered again for
        // the new lines.
        renderedPaths.clear();
	}

	private static void loadNames() throws JSONException {
		names.clear();
		for (int i = 0; i < JsonCityData.Nombre.length(); i++) {
			JSONObject obj = JsonCityData.Nombre.getJSONObject(i);
			// Only the first text of each "t" array is kept; an empty array throws, and a repeated
			// "l" key replaces the earlier text.
			String l = obj.getString("l");
			JSONArray t = obj.getJSONArray("t");
			names.put(l, t.getString(0));
		}
	}

    private static void loadStops() throws JSONException {
        stops.clear();
        stopLocations.clear();
        for (int i = 0; i < JsonCityData.Paradas.length(); i++) {
            JSONObject stopObject = JsonCityData.Paradas.getJSONObject(i);
            String id = stopObject.getString("id");
            stops.put(id, stopObject);
			// A stop whose coordinates fail to parse is still stored, with the unparsed coordinate
			// at 0, and still takes part in distance searches.
			Location location = new Location(id);
			try {
				location.setLatitude(Double.parseDouble(stopObject.getString("lat")));
                location.setLongitude(Double.parseDouble(stopObject.getString("lon")));
            } catch (NumberFormatException nfe) {
                System.out.println("parse value is not valid : " + nfe);
            }
            stopLocations.put(id, location);
        }
    }

	/**
	 * Builds the rendered paths of the given traces, colored by their line.
	 */
	private static void buildRenderedPaths(Map traces) {
		renderedPaths.clear();
		// With no lines loaded nothing is drawn and the path map stays empty.
		if (lines.size() > 0) {
			for (Map.Entry<String, Trazado2> entry : ((Map<String, Trazado2>) traces).entrySet()) {
				String lineId = entry.getKey();
				LineInfo line = lines.get(lineId);
                String opacity = "FF";
                // Alpha "FF" (opaque) is used only when exactly one line is loaded; with two or
                // more every path gets "8F".
                if (lines.size() > 1) {
                    opacity = "8F";
                }
				// A trace without a matching line, or a line without a color, is drawn in black.
				String colorString = "#000000";
				if (line != null && line.color != null) {
					colorString = line.color;
				}
				int color = ColorUtils.parseColorWithPrefix(colorString, opacity);
				PolylineOptions polyline = PolylineFactory.createPolyline(entry.getValue().points, color);
				renderedPaths.put(lineId, polyline);
			}
		}
	}

	/**
	 * Parses the line list stored under the given key, keeping ids and traceability flags.
	 */
	public static TreeMap parseLineList(String jsonResponse, String listKey) {
		// Works only on the given text and leaves the static tables alone; any parse error, a
		// missing key or an entry without "id" yields null. Only id and trazable are set on each
		// LineInfo.
		JSONArray lineArray = null;
		try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            if (jsonObject.has(listKey)) {
                lineArray = jsonObject.getJSONArray(listKey);
            }
			if (lineArray == null) {
				return null;
			}
			TreeMap returnedLines = new TreeMap();
			for (int i = 0; i < lineArray.length(); i++) {
				JSONObject lineObject = lineArray.getJSONObject(i);
				LineInfo line = new LineInfo();
				line.id = lineObject.getString("id");
				line.trazable = true;
				if (lineObject.has("trz")) {
					line.trazable = lineObject.getString("trz").equals("1");
				}
				returnedLines.put(line.id, line);
			}
			return returnedLines;
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap decodeBitmap(String image64) {
        // Null or blank input gives null without decoding.
        if (image64 == null) {
            return null;
        }
		if (image64.trim().equals("")) {
			return null;
		}
		try {
			byte[] data = Base64.decode(image64, Base64.DEFAULT);
			if (data == null) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
                return null;
            }
            // Marks the bitmap as xhdpi (320 dpi), which sets how it is scaled when drawn at other
            // screen densities.
            bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
            return bitmap;
        } catch (IllegalArgumentException iae) {
            return null;
        } catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
