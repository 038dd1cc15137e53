/*
 * Gson model that pairs the Tipologia string with a list of Hora strings; both are read with their
 * capitalized field names as JSON keys.
 */
package com.taltaro.cityss.lineasjson.obtenerhorarios;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Tipologia {
    @Expose
    private final List<String> Hora = new ArrayList<String>();
    @Expose
    private String Tipologia;

    public List<String> getHora() {
        return Hora;
    }

    public String getTipologia() {
        return Tipologia;
    }
}
