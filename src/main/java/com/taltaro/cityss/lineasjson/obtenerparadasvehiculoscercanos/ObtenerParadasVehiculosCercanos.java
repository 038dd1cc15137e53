package com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos;

import X0.Expose;
import X0.SerializedName;

public class ObtenerParadasVehiculosCercanos {
    @SerializedName("Respuesta")
    @Expose
    private Respuesta respuesta;

    /**
     * May return null, so check it before calling getParada.
     */
    public Respuesta getRespuesta() {
        return respuesta;
    }
}
