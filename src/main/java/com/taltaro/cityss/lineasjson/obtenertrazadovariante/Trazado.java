/*
 * Gson holder of a boxed Pos and a Ruta; both stay null when absent, and unboxing Pos then throws.
 */
package com.taltaro.cityss.lineasjson.obtenertrazadovariante;

import com.google.gson.annotations.Expose;

public class Trazado {
    @Expose
    private Integer Pos;
    @Expose
    private Ruta Ruta;

    public Integer getPos() {
        return Pos;
    }

    public Ruta getRuta() {
        return Ruta;
    }
}
