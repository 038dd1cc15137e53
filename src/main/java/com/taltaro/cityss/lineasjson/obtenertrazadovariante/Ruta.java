/*
 * Gson holder of the Punto list, which starts empty, so it is never null when absent.
 */
package com.taltaro.cityss.lineasjson.obtenertrazadovariante;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Ruta {
    @Expose
    private final List<Punto> Punto = new ArrayList<Punto>();

    public List<Punto> getPunto() {
        return Punto;
    }
}
