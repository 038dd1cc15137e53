/*
 * Gson model of a stop that extends the obtenervariantelinea Parada, so Gson also fills that
 * class's fields. It adds a Numero and a Vehiculo list, which stays empty when that key is absent.
 */
package com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Parada extends com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada {
    @SerializedName("Numero")
    @Expose
    private Integer numero;
    @SerializedName("Vehiculo")
    @Expose
    private final List<Vehiculo> vehiculo = new ArrayList<Vehiculo>();

    public Integer getNumero() {
        return numero;
    }


    public List<Vehiculo> getVehiculo() {
        return vehiculo;
    }
}
