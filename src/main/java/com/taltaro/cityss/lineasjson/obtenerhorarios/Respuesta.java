/*
 * Gson model wrapping the Horarios list, which stays empty rather than null when the key is
 * absent.
 */
package com.taltaro.cityss.lineasjson.obtenerhorarios;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
    @Expose
    private final List<Horario> Horarios = new ArrayList<Horario>();

    public List<Horario> getHorarios() {
        return Horarios;
    }
}
