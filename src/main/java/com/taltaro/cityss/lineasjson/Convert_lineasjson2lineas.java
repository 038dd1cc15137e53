/*
 * Turns JSON strings from the transit service into model objects using Gson, and notification data
 * into Notificacion objects using org.json. Most converters share one plain Gson instance. On a
 * JsonParseException they log only when AppConfig.debug is set, then return null, an empty list or
 * a fresh object, so callers must handle each of these. Line concession responses go through a
 * second Gson that has a custom adapter for variant lists. Favourites and dictionary maps are also
 * serialised back to JSON strings with the shared instance.
 */
package com.taltaro.cityss.lineasjson;

import config.AppConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import model.Trazado2;
import model.StopEntry;

import android.util.Log;

import com.taltaro.cityss.lineasjson.favoritos.ListaFavoritos;
import com.taltaro.cityss.lineasjson.googledirections.GoogleDirections;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Horario;
import com.taltaro.cityss.lineasjson.obtenerlineascercanasgps.Linea;
import com.taltaro.cityss.lineasjson.obtenerlineascercanasgps.Respuesta;
import com.taltaro.cityss.lineasjson.obtenerlineasconcesion.LineasConcesion;
import com.taltaro.cityss.lineasjson.obtenerlineasconcesion.Variante;
import com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos.ObtenerParadasVehiculosCercanos;
import com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos.Parada;
import com.taltaro.cityss.lineasjson.obtenertrazadovariante.ObtenerTrazado;
import com.taltaro.cityss.lineasjson.obtenertrazadovariante.Punto;
import com.taltaro.cityss.lineasjson.obtenertrazadovariante.Trazado;
import com.taltaro.cityss.lineasjson.obtenervehiculoscercanos.Obtenervehiculoscercanos;
import com.taltaro.cityss.lineasjson.obtenervehiculoscercanos.OvcVehiculo;
import com.taltaro.cityss.lineasjson.posicionvehiculos.Posicionvehiculos;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Convert_lineasjson2lineas {

    /**
     * Shared default Gson, reused by every static converter that needs no custom adapter.
     */
    private static final Gson gson = new Gson();

    /**
     * Lets a variant list arrive either as a JSON array or as a single object; a lone object
     * becomes a one-element list.
     */
    private static class ObtenerlineasconcesionVariante_TypeAdapter implements JsonDeserializer<List<Variante>> {

        @Override
        public List<Variante> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            List<Variante> variantes = new ArrayList<>();
            if (json.isJsonArray()) {
                for (JsonElement jsonArrayElement : json.getAsJsonArray()) {
                    Variante variante = context.deserialize(jsonArrayElement, Variante.class);
                    variantes.add(variante);
                }
            } else if (json.isJsonObject()) {
                Variante variante = context.deserialize(json, Variante.class);
                variantes.add(variante);
            } else {
                // Any other JSON kind, such as a string or number, throws a RuntimeException.
                throw new RuntimeException("Tipo JSON no esperado: " + json.getClass());
            }
            return variantes;
        }
    }

    private static final Gson gsonObtenerlineasconcesionVariante;

    static {
        Type listType = new TypeToken<List<Variante>>() {
        }.getType();

        // The adapter is registered for the exact List<Variante> type, so it applies only where
        // that type is declared; every other field is read normally.
        gsonObtenerlineasconcesionVariante = new GsonBuilder().registerTypeAdapter(listType, new ObtenerlineasconcesionVariante_TypeAdapter()).create();
    }

    public static GoogleDirections Json2GoogleDirections(String json) {
        try {
            return gson.fromJson(json, GoogleDirections.class);
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            return null;
        }
    }

    public static List<Parada> Convert2ParadasVehiculosCercanos(String json) {
        List<Parada> paradas = null;

        // Null or empty input returns null without parsing.
        if (json != null && !json.isEmpty()) {
            try {
                ObtenerParadasVehiculosCercanos obtenerParadasVehiculosCercanos = gson.fromJson(json, ObtenerParadasVehiculosCercanos.class);
                paradas = obtenerParadasVehiculosCercanos.getRespuesta().getParada();
            } catch (JsonParseException e) {
                if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            }
        }
        return paradas;
    }

    private static Trazado2 Convert2Trazado(ObtenerTrazado obtenerTrazado) {
        try {
            Trazado trazado = obtenerTrazado.getRespuesta().getTrazado();
            // The point count comes from the pos field, not from the list size, and the loop reads
            // that many entries from the point list.
            int cantPuntos = trazado.getPos();

            Trazado2 trazado2 = new Trazado2(cantPuntos);

            for (int i = 0; i < cantPuntos; i++) {
                Punto punto = trazado.getRuta().getPunto().get(i);

                try {
                    // Coordinates may use a decimal comma: "36,72" becomes "36.72" and parses to
                    // 36.72.
                    double lon = Double.parseDouble(punto.getLon().replace(",", "."));
                    double lat = Double.parseDouble(punto.getLat().replace(",", "."));
                    trazado2.addPunto(lon, lat);
                } catch (NumberFormatException nfe) {
                    // A point that fails to parse is skipped, so the result can hold fewer points
                    // than pos.
                    System.out.println("parse value is not valid : " + nfe);
                }

            }
            return trazado2;
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            return null;
        }
    }

    public static Trazado2 Json2Trazado(String json) {
        if (json == null) return null;

        ObtenerTrazado obtenerTrazado;
        try {
            obtenerTrazado = gson.fromJson(json, ObtenerTrazado.class);

            return Convert2Trazado(obtenerTrazado);
        } catch (Exception e) {
            try {
                if (AppConfig.debug) Log.e("cityss", "Json2Trazado - ERROR " + e.getMessage());
            } catch (JsonParseException e1) {
                if (AppConfig.debug) Log.e("cityssGSON", e1.toString());
            }
            return null;
        }
    }

    public static List<Linea> ConvertLineasCercanasGPS(String json) {
        Respuesta respuesta;

        try {
            respuesta = gson.fromJson(json, Respuesta.class);
            return respuesta.getLineas();
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            return null;
        }
    }

    /**
     * The map is written as a JSON object of string pairs; an empty map gives "{}".
     */
    public static String MapDiccionarioToJsonString(Map<String, String> map) {
        return gson.toJson(map, Map.class);
    }

    /**
     * Null or empty input gives an empty, mutable HashMap; otherwise the map that Gson builds is
     * returned.
     */
    public static Map<String, String> JsonStringToMapDiccionario(String json) {
        Map<String, String> map = new HashMap<>();
        if (json != null && !json.isEmpty()) {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            map = gson.fromJson(json, type);
        }
        return map;
    }

    /**
     * Returns an empty string if serialisation throws a JsonParseException.
     */
    public static String FavoritosListaToJsonString(ListaFavoritos listaFavoritos) {
        String s = "";

        try {
            s = gson.toJson(listaFavoritos, ListaFavoritos.class);
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
        }

        return s;
    }

    /**
     * Null or empty input gives a new ListaFavoritos. A parse error is not caught here and reaches
     * the caller.
     */
    public static ListaFavoritos JsonStringToListaFavoritos(String json) {
        ListaFavoritos listaFavoritos;

        if (json == null || json.isEmpty()) {
            listaFavoritos = new ListaFavoritos();
        } else {
            listaFavoritos = gson.fromJson(json, ListaFavoritos.class);
        }

        return listaFavoritos;
    }

    /**
     * Maps each vehicle in the response to a StopEntry. A missing vehicle list or a parse error
     * gives an empty list rather than null.
     */
    public static ArrayList<StopEntry> VehiculosCercanos(String json) {
        List<OvcVehiculo> lista;

        try {
            Obtenervehiculoscercanos obtenervehiculoscercanos = gson.fromJson(json, Obtenervehiculoscercanos.class);

            lista = obtenervehiculoscercanos.getRespuesta().getVehiculo();
            ArrayList<StopEntry> datosList = new ArrayList<>();
            if (lista != null) {
                for (OvcVehiculo ovcVehiculo : lista) {
                    // The sync flag is true only when its string form is exactly "1".
                    datosList.add(new StopEntry(ovcVehiculo.getNombreLinea(), ovcVehiculo.getIdVehiculo().toString(), ovcVehiculo.getTiempo(), ovcVehiculo.getSync().toString().equals("1"), ovcVehiculo.getComercial(), ovcVehiculo.getComercial(), ovcVehiculo.getTSync()));
                }
            }
            return datosList;
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            return new ArrayList<>();
        }
    }

    /**
     * On a parse error a new Posicionvehiculos is returned instead of null.
     */
    public static Posicionvehiculos ConvertPosicionVehiculos(String json) {
        Posicionvehiculos posicionvehiculos;
        try {
            posicionvehiculos = gson.fromJson(json, Posicionvehiculos.class);
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            posicionvehiculos = new Posicionvehiculos();
        }

        return posicionvehiculos;
    }

    public static com.taltaro.cityss.lineasjson.obtenerlineasconcesion.Respuesta ConvertLineasConcesion(String json) {
        try {
            // Uses the adapter-equipped Gson, so variant lists given as single objects still
            // parse.
            LineasConcesion lineasConcesion = gsonObtenerlineasconcesionVariante.fromJson(json, LineasConcesion.class);
            return lineasConcesion.getRespuesta();
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            return null;
        }
    }

    public static List<com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Punto> PuntosDeVenta(String json) {
        // Null input returns null before parsing, and a parse error also gives null.
        if (json == null) return null;

        try {
            com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Respuesta r = gson.fromJson(json, com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Respuesta.class);
            return r.getPuntos();
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            return null;
        }
    }

    /**
     * Follows the same null and error pattern as PuntosDeVenta, for timetables.
     */
    public static List<Horario> Horarios(String json) {
        if (json == null) return null;

        try {
            com.taltaro.cityss.lineasjson.obtenerhorarios.Respuesta r = gson.fromJson(json, com.taltaro.cityss.lineasjson.obtenerhorarios.Respuesta.class);
            return r.getHorarios();
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            return null;
        }
    }

    /**
     * Follows the same pattern for the stop list of the line detail response.
     */
    public static List<com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Parada> DetalleLineaPos(String json) {
        if (json == null) return null;

        try {
            com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Respuesta r = gson.fromJson(json, com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Respuesta.class);
            return r.getParadas();
        } catch (JsonParseException e) {
            if (AppConfig.debug) Log.e("cityssGSON", e.toString());
            return null;
        }
    }

    /**
     * Reads the "Notificaciones" array into Notificacion objects. Keys that are missing or JSON
     * null leave the matching field at its default.
     */
    public static ArrayList<Notificacion> ConvertNotificaciones(JSONObject jRaiz) {
        ArrayList<Notificacion> notificaciones = new ArrayList<>();
        try {
            JSONArray jNotificaciones = jRaiz.getJSONArray("Notificaciones");
            for (int i = 0; i < jNotificaciones.length(); i++) {
                JSONObject j = jNotificaciones.getJSONObject(i);
                Notificacion notificacion = new Notificacion();
                if (!j.isNull("idNotificacion"))
                    notificacion.idNotificacion = j.getInt("idNotificacion");
                if (!j.isNull("idEstado"))
                    notificacion.idEstado = j.getString("idEstado");
                if (!j.isNull("color"))
                    notificacion.colorFondo = j.getString("color");
                if (!j.isNull("txt"))
                    notificacion.textos = j.getJSONArray("txt");
                notificaciones.add(notificacion);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notificaciones;
    }
}
