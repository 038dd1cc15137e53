/*
 * Gson holder wrapping one Trazado, null when the JSON has none.
 */
package com.taltaro.cityss.lineasjson.obtenertrazadovariante;

import com.google.gson.annotations.Expose;

public class Respuesta {
    @Expose
    private Trazado Trazado;

    public Trazado getTrazado() {
        return Trazado;
    }
}
