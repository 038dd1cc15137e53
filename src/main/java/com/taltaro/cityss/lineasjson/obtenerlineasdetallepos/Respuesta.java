/*
 * Gson model wrapping the Paradas list, which stays empty rather than null when the key is absent.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasdetallepos;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
    @Expose
    private final List<Parada> Paradas = new ArrayList<Parada>();

    public List<Parada> getParadas() {
        return Paradas;
    }
}
