/*
 * Outermost Gson holder wrapping one Respuesta, which stays null when the JSON lacks it.
 */
package com.taltaro.cityss.lineasjson.obtenervehiculoscercanos;

import com.google.gson.annotations.Expose;

public class Obtenervehiculoscercanos {
    @Expose
    private Respuesta Respuesta;

    public Respuesta getRespuesta() {
        return Respuesta;
    }
}
