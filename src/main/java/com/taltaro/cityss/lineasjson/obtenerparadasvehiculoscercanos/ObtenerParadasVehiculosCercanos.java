/*
 * Root Gson model in which @SerializedName maps the capitalized JSON key Respuesta onto the
 * lowercase respuesta field.
 */
package com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ObtenerParadasVehiculosCercanos {
    @SerializedName("Respuesta")
    @Expose
    private Respuesta respuesta;

    public Respuesta getRespuesta() {
        return respuesta;
    }
}
