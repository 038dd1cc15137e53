package com.taltaro.cityss.lineasjson.obtenerlineasdetallepos;

import X0.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
    @Expose
    private final List<Parada> Paradas = new ArrayList<Parada>();

    /**
     * Returns the live list, not a copy, and it starts empty.
     */
    public List<Parada> getParadas() {
        return Paradas;
    }
}
