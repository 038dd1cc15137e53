/*
 * Gson model whose parada list is read from the JSON key Parada and stays empty when that key is
 * absent.
 */
package com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
    @SerializedName("Parada")
    @Expose
    private final List<Parada> parada = new ArrayList<Parada>();

    public List<Parada> getParada() {
        return parada;
    }
}
