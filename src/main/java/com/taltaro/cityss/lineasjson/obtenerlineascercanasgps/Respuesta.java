/*
 * Gson model wrapping the Lineas list, which stays empty rather than null when the key is absent.
 */
package com.taltaro.cityss.lineasjson.obtenerlineascercanasgps;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
    @Expose
    private final List<Linea> Lineas = new ArrayList<Linea>();

    public List<Linea> getLineas() {
        return Lineas;
    }
}
