/*
 * Turns the loaded city JSON arrays of stops, promotions and points of interest into MapPoint
 * arrays for MapPoint.loadAll. It also keeps a lazily built static cache of stop entries. In that
 * cache, "ABS" maps stop id to Entry, each line id maps connection number to Entry, and "X" plus
 * the line id maps stop id to Entry. getIconResource, getBitmap and getGroup build the cache on
 * first use, and clear empties it so the next access rebuilds it from the current JsonCityData and
 * CityData.lines. setIcon reads the cache to put a stop's icon into an ImageView.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import app.icons.IconFactory;
import app.location.ImageCache;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;
import com.taltaro.cityss.lineasjson.JsonCityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PointRepository {
    /**
     * Raw map from a String key to an inner HashMap whose keys are Integer ids and whose values
     * are Entry objects.
     */
    private final static HashMap cache = new HashMap();

    /**
     * key must be a numeric stop id. A non-numeric key makes parseInt throw, which is caught, and
     * the view is left unchanged; a null key also sets nothing.
     */
    public static void setIcon(ImageView view, String key, Context context){
        if(context == null || view == null ) return;

        try {
            int id = -1;
            if (key != null) {
                id = PointRepository.getIconResource(Integer.parseInt(key), context);
            }
            // The bitmap is only looked up when no resource id was found. Example: key "42" gives
            // -1 from getIconResource, because every Entry holds -1, so the view gets the bitmap
            // of stop 42 if one is cached.
            if (id == -1 && key != null) {
                Bitmap bmp = PointRepository.getBitmap(Integer.parseInt(key), context);
                if (bmp != null) {
                    view.setImageBitmap(bmp);
                }
            } else if (id != -1) {
                view.setImageResource(id);
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * A stop whose texts list yields nothing from getTextosIdioma for the device language is
     * skipped. Stops get an empty snippet and only their first text as title.
     */
    private static MapPoint[] loadParadas(Context context) throws JSONException {
        JSONArray paradas = JsonCityData.Paradas;
        if(paradas == null || paradas.length() == 0) return new MapPoint[0];
        List<MapPoint> points = new ArrayList<>(paradas.length());
        String lang = Locale.getDefault().getLanguage();
        for (int i=0; i<paradas.length(); i++) {
            JSONObject punto = paradas.getJSONObject(i);
            JSONArray textos = JsonCityData.getTextosIdioma(punto.getJSONArray("txt"), lang);
            if(textos == null) continue;
            JSONArray conexiones = punto.getJSONArray("pc");
            // Only stop image keys are lowercased; promotions and points of interest use img as it
            // stands.
            String key = punto.getString("img").toLowerCase();
            Bitmap bmp = null;
            if(conexiones.length() == 1){
                JSONArray linea = conexiones.getJSONArray(0);
                String color = null;
                String name = null;
                if(linea.length()>2){
                    final TreeMap<String, CityData.LineInfo> lines = CityData.lines;
                    if(lines.size()>0){
                        final CityData.LineInfo lineInfo = lines.get(linea.getString(0));
                        if(lineInfo != null) {
                            color = lineInfo.color;
                            name = linea.getString(2);
                        }
                    }
                }
                bmp = IconFactory.getInstance().createIcon(context, key, name, color);
            }else{
                bmp = IconFactory.getInstance().createIcon(context, key, null, null);
            }
            // A bad lon or lat drops only this point. A missing JSON field instead throws
            // JSONException out of the method, and getParadas then returns an empty array for all
            // stops.
            try {
                MapPoint op = new MapPoint(
                    punto.getString("id"),
                    textos.getString(0),
                    "",
                    Double.parseDouble(punto.getString("lon")),
                    Double.parseDouble(punto.getString("lat")),
                    bmp,
                    MapPoint.PointType.Parada,
                    context
                );
                points.add(op);
            } catch (NumberFormatException e) {
                System.out.println("parse value is not valid : " + e);
            }
        }
        return points.toArray(new MapPoint[0]);
    }
    /**
     * Promotions use text 0 as title and text 1 as snippet, so a promotion with fewer than two
     * texts throws JSONException and the whole load returns empty.
     */
    private static MapPoint[] loadPromociones(Context context) throws JSONException {
        JSONArray promociones = JsonCityData.Promociones;
        if(promociones == null || promociones.length() == 0) return new MapPoint[0];
        List<MapPoint> points = new ArrayList<>(promociones.length());
        String lang = Locale.getDefault().getLanguage();
        for (int i=0; i<promociones.length(); i++) {
            JSONObject punto = promociones.getJSONObject(i);
            JSONArray textos = JsonCityData.getTextosIdioma(punto.getJSONArray("txt"), lang);
            if(textos == null) continue;
            String key = punto.getString("img");
            HashMap<String, Bitmap> images = CityData.images;
            // A bitmap preloaded in CityData.images under the img key wins. Otherwise the key is
            // resolved to a drawable id through ImageCache, and the resource constructor is used.
            Bitmap bmp = (images.size()>0)?images.get(key):null;
            try {
                MapPoint op;
                if(bmp == null) {
                    int id = ImageCache.resolveImageId(key);
                    op = new MapPoint(
                        punto.getString("id"),
                        textos.getString(0),
                        textos.getString(1),
                        Double.parseDouble(punto.getString("lon")),
                        Double.parseDouble(punto.getString("lat")),
                        id
                    );
                } else {
                    op = new MapPoint(
                        punto.getString("id"),
                        textos.getString(0),
                        textos.getString(1),
                        Double.parseDouble(punto.getString("lon")),
                        Double.parseDouble(punto.getString("lat")),
                        bmp,
                        MapPoint.PointType.Promocion,
                        context
                    );
                }
                points.add(op);
            } catch (NumberFormatException e) {
                System.out.println("parse value is not valid : " + e);
            }
        }
        return points.toArray(new MapPoint[0]);
    }
    /**
     * Built like promotions, except that every point of interest gets the same wantMore string as
     * its snippet.
     */
    private static MapPoint[] loadPuntosInteres(Context context) throws JSONException {
        JSONArray puntos = JsonCityData.PuntosInteres;
        if(puntos == null || puntos.length() == 0) return new MapPoint[0];
        List<MapPoint> points = new ArrayList<>(puntos.length());
        String lang = Locale.getDefault().getLanguage();
        String texto = context.getString(R.string.wantMore);
        for (int i=0; i<puntos.length(); i++) {
            JSONObject punto = puntos.getJSONObject(i);
            JSONArray textos = JsonCityData.getTextosIdioma(punto.getJSONArray("txt"), lang);
            if(textos == null) continue;
            String key = punto.getString("img");
            HashMap<String, Bitmap> images = CityData.images;
            Bitmap bmp = (images.size()>0)?images.get(key):null;
            try {
                MapPoint op;
                if(bmp == null){
                    int id = ImageCache.resolveImageId(key);
                    op = new MapPoint(
                            punto.getString("id"),
                            textos.getString(0),
                            texto,
                            Double.parseDouble(punto.getString("lon")),
                            Double.parseDouble(punto.getString("lat")),
                            id
                    );
                }else {
                    op = new MapPoint(
                            punto.getString("id"),
                            textos.getString(0),
                            texto,
                            Double.parseDouble(punto.getString("lon")),
                            Double.parseDouble(punto.getString("lat")),
                            bmp,
                            MapPoint.PointType.PuntoInteres,
                            context
                    );
                }
                points.add(op);
            } catch (NumberFormatException e) {
                Log.e("cityss", "parse value is not valid : " + e);
            }
        }
        return points.toArray(new MapPoint[0]);
    }

    /**
     * Does nothing while the cache has entries, so clear() is the only way to rebuild, or while
     * the stops are not loaded yet, so a later call builds it. "ABS" is added first, so a
     * JSONException partway leaves a partial cache that later calls treat as built.
     */
    private static void buildCache(Context context) throws JSONException{
        if(PointRepository.cache.size()>0 || JsonCityData.Paradas == null) return;
        PointRepository.cache.put("ABS", new HashMap());
        HashMap paradas = (HashMap) PointRepository.cache.get("ABS");
        JSONArray data = JsonCityData.Paradas;
        // The same single-connection rule as in loadParadas decides each stop's icon label and
        // color.
        for (int i=0; i<data.length(); i++) {
            JSONObject punto = data.getJSONObject(i);
            String idParada = punto.getString("id");
            JSONArray conexiones = punto.getJSONArray("pc");
            Entry entry = null;
            String color = null;
            String name = null;
            if(conexiones.length() == 1){
                JSONArray linea = conexiones.getJSONArray(0);
                if(linea.length()>2){
                    final TreeMap<String, CityData.LineInfo> lines = CityData.lines;
                    if(lines.size()>0){
                        final CityData.LineInfo lineInfo = lines.get(linea.getString(0));
                        if(lineInfo != null) {
                            color = lineInfo.color;
                            name = linea.getString(2);
                        }
                    }
                }
            }
            // The Entry title is the connection label, so it is null for stops with zero or
            // several connections.
            entry = PointRepository.createEntry(context, idParada, punto.getString("img"), name, color);
            try {
                if(paradas != null) {
                    // A non-numeric stop id keeps the stop out of the "ABS" map, but its
                    // connections are still indexed below.
                    paradas.put(Integer.parseInt(idParada), entry);
                }
            } catch (NumberFormatException e) {
                System.out.println("parse value is not valid : " + e);
            }
            // Index each connection by line ("<line>") and by stop ("X<line>")
            for(int k=0; k < conexiones.length(); k++) {
                JSONArray conexion = conexiones.getJSONArray(k);
                String linea = conexion.getString(0);
                // Per-line maps are created the first time a line is seen and then collect
                // connections from every stop on that line.
                HashMap conexiones_linea = (HashMap) PointRepository.cache.get(linea);
                if (conexiones_linea == null) {
                    PointRepository.cache.put(linea, new HashMap());
                    conexiones_linea = (HashMap) PointRepository.cache.get(linea);
                }
                // Example: line "7" gives the key "X7", which maps stop ids to the same entries
                // that the "7" map holds by connection number.
                String cLabel = String.format("X%1$s", linea);
                HashMap paradas_linea = (HashMap) PointRepository.cache.get(cLabel);
                if (paradas_linea == null) {
                    PointRepository.cache.put(cLabel, new HashMap());
                    paradas_linea = (HashMap) PointRepository.cache.get(cLabel);
                }
                // One Entry is shared by both per-line maps. Its title is the connection's element
                // 2 (null in a shorter connection), and it has no bitmap.
                Entry connectionEntry = new Entry(conexion.optString(2, null), null, idParada);
                // Element 1 is parsed first. If it fails or is missing, neither map gets the entry;
                // if only the stop id fails, the line map keeps it.
                try {
                    if (conexiones_linea != null) {
                        conexiones_linea.put(Integer.parseInt(conexion.optString(1)), connectionEntry);
                    }
                    if (paradas_linea != null) {
                        paradas_linea.put(Integer.parseInt(idParada), connectionEntry);
                    }
                } catch (NumberFormatException e) {
                    System.out.println("parse value is not valid : " + e);
                }
            }
        }
    }

    /**
     * Builds the stop's icon bitmap and wraps it in an Entry. When no bitmap is produced, the
     * Entry has a null icon.
     */
    private static Entry createEntry(Context context, String id, String key, String name, String color){
        Bitmap bmp = IconFactory.getInstance().createIcon(context, key, name, color);
        Entry entry;
        if(bmp != null){
            entry = new Entry(name, bmp, id);
        }else {
            entry = new Entry(name, id);
        }
        return entry;
    }

    /**
     * Each getter prints a JSONException and returns an empty array, so MapPoint.loadAll never
     * receives null.
     */
    static MapPoint[] getParadas(Context context){
        try {
            return PointRepository.loadParadas(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new MapPoint[0];
    }
    static MapPoint[] getPromociones(Context context){
        try {
            return PointRepository.loadPromociones(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new MapPoint[0];
    }
    static MapPoint[] getPuntosInteres(Context context){
        try {
            return PointRepository.loadPuntosInteres(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new MapPoint[0];
    }

    /**
     * Builds the cache when it is empty and returns -1 in three cases: the build throws, the stops
     * are not loaded yet, or the id is unknown. If JsonCityData.Paradas is null, buildCache adds
     * nothing, so every call retries the build.
     */
    public static int getIconResource(int idParada, Context context){
        int resource = -1;
        if(PointRepository.cache.size()==0){
            try {
                PointRepository.buildCache(context);
            } catch (JSONException e) {
                e.printStackTrace();
                return resource;
            }
        }
        HashMap paradas = (HashMap) PointRepository.cache.get("ABS");
        if(paradas == null){
            return resource;
        }
        Entry parada = (Entry) paradas.get(idParada);
        if(parada == null){
            return resource;
        }else {
            return parada.iconRes;
        }
    }

    /**
     * Uses the same lookup as getIconResource but returns the Entry's bitmap. It returns null
     * where that method would return -1, and also for stops whose icon could not be built.
     */
    public static Bitmap getBitmap(int idParada, Context context){
        Bitmap resource = null;
        if(PointRepository.cache.size()==0){
            try {
                PointRepository.buildCache(context);
            } catch (JSONException e) {
                e.printStackTrace();
                return resource;
            }
        }
        HashMap paradas = (HashMap) PointRepository.cache.get("ABS");
        if(paradas == null){
            return resource;
        }
        Entry parada = (Entry) paradas.get(idParada);
        if(parada == null){
            return resource;
        }else {
            return parada.icon;
        }
    }

    /**
     * The next getIconResource, getBitmap or getGroup call rebuilds from whatever city data is
     * loaded at that time.
     */
    public static void clear(){
        PointRepository.cache.clear();
    }

    /**
     * key is "ABS", a line id or "X" plus a line id. The map returned is the cache's own inner
     * map, not a copy, so changes made to it by a caller show up in later lookups.
     */
    public static HashMap getGroup(String key, Context context){
        if(PointRepository.cache.size()==0){
            try {
                PointRepository.buildCache(context);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        Object group = PointRepository.cache.get(key);
        if(group != null){
            return (HashMap) group;
        }else{
            return null;
        }
    }

    /**
     * Both constructors set iconRes to -1, so getIconResource yields -1 for any cached stop.
     */
    public static class Entry{
        private final int iconRes;
        private final Bitmap icon;
        public final String title;
        /**
         * The stop id as the string read from JSON, kept even where parsing it to an int failed.
         */
        public final String stopId;
        Entry(String _title, Bitmap _icon, String stopId){
            this.title = _title;
            this.iconRes = -1;
            this.icon = _icon;
            this.stopId = stopId;
        }
        Entry(String _title, String stopId){
            this.title = _title;
            this.iconRes = -1;
            this.icon = null;
            this.stopId = stopId;
        }
    }
}
