/*
 * Gson model wrapping the list under the JSON key Variante; the list stays empty rather than null
 * when that key is absent.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasconcesion;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Variantes {
    @Expose
    private final List<Variante> Variante = new ArrayList<Variante>();

    public List<Variante> getVariante() {
        return Variante;
    }
}
