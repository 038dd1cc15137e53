/*
 * Parses the city configuration JSON into public static fields and picks per-language texts from
 * arrays of entries keyed "l" (language) and "t" (texts). Build must run before the fields are
 * read, and each successful call overwrites every field. getTextosIdioma makes the language
 * choice, and the ticket URL lookup applies it to the stored ticket array, falling back to a fixed
 * URL.
 */
package com.taltaro.cityss.lineasjson;

import config.AppConfig;

import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCityData {
    /**
     * Short JSON key names used by the city document; _IDIOMA and _TEXTO are the keys inside each
     * language entry.
     */
    private static final String _VERSION = "v";
    private static final String _ID = "id";
    private static final String _NOMBRE = "nom";
    private static final String _URLBASE = "url_base";
    private static final String _COORDENADAS = "coord";
    private static final String _LINEAS = "lineas";
    private static final String _PROMOCIONES = "promo";
    private static final String _PUNTOSINTERES = "pintr";
    private static final String _PARADAS = "prdas";
    private static final String _IMAGENES = "img";
    private static final String _TWITTER = "twi";
    private static final String _RUTAS_PIE = "rutas_pie";
    private static final String _URL_TICKET2 = "urlticket2";
    private static final String _IDIOMA = "l";
    private static final String _TEXTO = "t";
    public static String Version;
    public static String Id;
    public static String URLBase;
    public static String Twitter;
    public static String RutasPie;
    public static JSONObject Coordenadas;
    public static JSONArray Lineas;
    public static JSONArray Nombre;
    public static JSONArray Promociones;
    public static JSONArray PuntosInteres;
    public static JSONArray Paradas;
    public static JSONArray Imagenes;
    private static JSONArray URLTicket2;

    private static final String IDIOMA_POR_DEFECTO = "en";

    /**
     * Version, Id, Nombre, URLBase, Coordenadas, Lineas, PuntosInteres and Paradas are required
     * and throw JSONException if missing; the others become null when absent. Fields are assigned
     * in order, so a failure leaves the earlier ones already updated.
     */
    public static void Build(String jsonCity) throws JSONException {
        if (AppConfig.debug) Log.d("cityss", "JsonCityData BUILD");

        JSONObject json = new JSONObject(jsonCity);

        Version = json.getString(_VERSION);
        Id = json.getString(_ID);
        Nombre = json.getJSONArray(_NOMBRE);
        URLBase = json.getString(_URLBASE);
        Coordenadas = json.getJSONObject(_COORDENADAS);
        Lineas = json.getJSONArray(_LINEAS);
        Promociones = json.has(_PROMOCIONES) ? json.getJSONArray(_PROMOCIONES) : null;
        PuntosInteres = json.getJSONArray(_PUNTOSINTERES);
        Paradas = json.getJSONArray(_PARADAS);
        Imagenes = json.has(_IMAGENES) ? json.getJSONArray(_IMAGENES) : null;
        Twitter = json.has(_TWITTER) ? json.getString(_TWITTER) : null;
        RutasPie = json.has(_RUTAS_PIE) ? json.getString(_RUTAS_PIE) : null;
        URLTicket2 = json.has(_URL_TICKET2) ? json.getJSONArray(_URL_TICKET2) : null;

        if (AppConfig.debug) Log.d("cityss", URLTicket2 + "");
    }

    /**
     * Picks the texts for lang, then for "en", then for the first entry. A null or empty array
     * gives null. Every entry checked must have "l" and "t" keys, or the call throws.
     */
    public static JSONArray getTextosIdioma(JSONArray jsonArray, String lang) throws JSONException {
        String currentLocale;

        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        } else {
            JSONObject jsonObject;
            // The first pass looks for an exact match on the language code, and the first matching
            // entry wins.
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                currentLocale = jsonObject.getString(_IDIOMA);
                if (currentLocale.equals(lang))
                    return jsonObject.getJSONArray(_TEXTO);
            }

            // The second pass looks for the default language: with entries "es" and "en" and lang
            // "fr", the "en" texts are returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                currentLocale = jsonObject.getString(_IDIOMA);
                if (currentLocale.equals(IDIOMA_POR_DEFECTO))
                    return jsonObject.getJSONArray(_TEXTO);
            }

            // When neither is found, the first entry's texts are returned.
            jsonObject = jsonArray.getJSONObject(0);
            return jsonObject.getJSONArray(_TEXTO);
        }
    }

    /**
     * Uses only the language part of the default locale, such as "es", not the country.
     */
    public static JSONArray getTextosIdiomaActual(JSONArray json) throws JSONException {
        return getTextosIdioma(json, Locale.getDefault().getLanguage());
    }

    /**
     * lang is a language code. It selects the ticket URL, and on fallback it is appended to the
     * default URL.
     */
    public static String getURLticketSegunLocaleActual(String lang) {
        try {
            if (AppConfig.debug) Log.d("cityss", URLTicket2 + "");
            if (AppConfig.debug) Log.d("cityss", "lang: " + lang);
            // If Build found no ticket array, this is null and the fixed fallback URL is used.
            JSONArray textos = getTextosIdioma(URLTicket2, lang);

            if (textos != null) {
                // Only the first text of the chosen language entry is used.
                return textos.getString(0);
            }
        } catch (JSONException e) {
            // A malformed entry or an empty text array also leads to the fallback.
            e.printStackTrace();
        }

        // The fallback is the fixed base URL with lang appended, so "de" gives that URL ending in
        // "de".
        return "https://tickets.example/" + lang;
    }
}
