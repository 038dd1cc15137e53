/*
 * Gson holder of the Puntos list; it starts empty, so a reply without it still gives a list.
 */
package com.taltaro.cityss.lineasjson.obtenerpuntosdeventa;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
    @Expose
    private final List<Punto> Puntos = new ArrayList<Punto>();

    public List<Punto> getPuntos() {
        return Puntos;
    }
}
