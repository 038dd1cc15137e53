/*
 * Keeps favourite stops, lines and routes in three maps keyed by stop code, line code and
 * origin#destination respectively, built from a ListaFavoritos at construction. The toggle methods
 * add or remove entries in the maps and mark the affected category as dirty. flush copies only the
 * dirty maps back into the ListaFavoritos and returns it for saving. buildItems reads the lists
 * inside ListaFavoritos rather than the maps, so toggles only show up in its output after a flush.
 */
package com.taltaro.cityss.actividades.favoritos;

import android.util.Log;

import config.AppConfig;
import model.StopInfo;

import com.taltaro.cityss.lineasjson.favoritos.LineaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.ListaFavoritos;
import com.taltaro.cityss.lineasjson.favoritos.ParadaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.RutaFavorita;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoritosManager {

    private ListaFavoritos favoritos;
    private Map stopsById;
    private Map linesById;
    private Map routesById;
    private boolean stopsChanged = false;
    private boolean linesChanged = false;
    private boolean routesChanged = false;

    private ParadaFavorita toStopFavorita(StopInfo stop){
        ParadaFavorita result = new ParadaFavorita();
        result.setCodigoParada(stop.id);
        result.setNombreParada(stop.name);
        result.setLatitudParada(String.valueOf(stop.lat));
        result.setLongitudParada(String.valueOf(stop.lng));
        return result;
    }

    private String lineKey(LineaFavorita lineaFavorita) {
        return lineaFavorita.Linea_Codigo;
    }

    private String stopKey(ParadaFavorita paradaFavorita) {
        return paradaFavorita.getCodigoParada();
    }

    private String routeKey(RutaFavorita value) {
        // Joins origin and destination with '#'; for example, origin A and destination B give the
        // key "A#B".
        return value.getOrigen() + "#" + value.getDestino();
    }

    /**
     * When keys repeat, the last entry read wins. The three lists are then rewritten from the
     * maps, so they hold no duplicates but follow HashMap order instead of their original order.
     */
    private void load(ListaFavoritos source) {
        favoritos = source;
        stopsById = new HashMap();
        linesById = new HashMap();
        routesById = new HashMap();

        for (Object value : favoritos.getParadasFavoritas()) {
            stopsById.put(stopKey((ParadaFavorita) value), value);
        }
        for (Object value : favoritos.getLineasFavoritas()) {
            linesById.put(lineKey((LineaFavorita) value), value);
        }
        for (Object value : favoritos.getRutasFavoritas()) {
            routesById.put(routeKey((RutaFavorita) value), value);
        }

        favoritos.setParadasFavoritas(new ArrayList(stopsById.values()));
        favoritos.setLineasFavoritas(new ArrayList(linesById.values()));
        favoritos.setRutasFavoritas(new ArrayList(routesById.values()));
    }

    /**
     * Looks up the maps, so a toggle takes effect here at once, even before flush.
     */
    public boolean hasLine(String key) {
        return linesById.containsKey(key);
    }


    public boolean hasStop(String key) {
        return stopsById.containsKey(key);
    }


    StopInfo toStopInfo(ParadaFavorita paradaFavorita) {
        StopInfo result = new StopInfo();
        result.id = paradaFavorita.getCodigoParada();
        result.name = paradaFavorita.getNombreParada();
        // If a coordinate fails to parse, the failure is logged only in debug builds. Any
        // coordinate parsed before the failure stays set, and the rest keep StopInfo's defaults.
        try {
            result.lat = Double.parseDouble(paradaFavorita.getLatitudParada());
            result.lng = Double.parseDouble(paradaFavorita.getLongitudParada());
        }catch(NumberFormatException e){
            if (AppConfig.debug) Log.d("cityss", "error parser time");
        }
        return result;
    }

    /**
     * Returns true when the line was added and false when it was removed. The dirty flag is set in
     * both cases, so the next flush rewrites the line list.
     */
    public boolean toggleLine(LineaFavorita value) {
        linesChanged = true;
        final String key = lineKey(value);
        if (linesById.containsKey(key)) {
            linesById.remove(key);
            return false;
        } else {
            linesById.put(key, value);
            return true;
        }
    }

    /**
     * Keyed by stop.id. A newly added stop is stored as a ParadaFavorita, with its coordinates
     * turned into strings.
     */
    public boolean toggleStop(StopInfo stop) {
        stopsChanged = true;
        final String key = stop.id;
        if (hasStop(key)) {
            stopsById.remove(key);
            return false;
        } else {
            stopsById.put(key, toStopFavorita(stop));
            return true;
        }
    }

    /**
     * Categories that have not changed keep their current lists. The flags are reset, so a second
     * flush with no toggles in between copies nothing.
     */
    public ListaFavoritos flush() {
        if (stopsChanged) favoritos.setParadasFavoritas(new ArrayList(stopsById.values()));
        if (linesChanged) favoritos.setLineasFavoritas(new ArrayList(linesById.values()));
        if (routesChanged) favoritos.setRutasFavoritas(new ArrayList(routesById.values()));

        stopsChanged = false;
        linesChanged = false;
        routesChanged = false;

        return favoritos;
    }

    /**
     * Items come in order: all stops, then lines, then routes, each following the current order of
     * its list.
     */
    ArrayList buildItems() {
        ArrayList items = new ArrayList();
        for (Object value : favoritos.getParadasFavoritas()) {
            items.add(new FavoritoItem(value, FavoritoItem.ItemType.Parada));
        }
        for (Object value : favoritos.getLineasFavoritas()) {
            items.add(new FavoritoItem(value, FavoritoItem.ItemType.Linea));
        }
        for (Object value : favoritos.getRutasFavoritas()) {
            items.add(new FavoritoItem(value, FavoritoItem.ItemType.Ruta));
        }
        return items;
    }

    public FavoritosManager(ListaFavoritos favoritos) {
        load(favoritos);
    }

}
