/*
 * Gson holder of the Origen and Destino strings; with no setters, only Gson fills them.
 */
package com.taltaro.cityss.lineasjson.favoritos;

import com.google.gson.annotations.Expose;

public class RutaFavorita {
    @Expose
    private String Origen;
    @Expose
    private String Destino;

    public String getOrigen() {
        return Origen;
    }

    public String getDestino() {
        return Destino;
    }
}
