/*
 * Outermost Gson holder here: wraps one Respuesta, which stays null when the JSON lacks it.
 */
package com.taltaro.cityss.lineasjson.obtenertrazadovariante;

import com.google.gson.annotations.Expose;

public class ObtenerTrazado {
    @Expose
    private Respuesta Respuesta;

    public Respuesta getRespuesta() {
        return Respuesta;
    }
}
