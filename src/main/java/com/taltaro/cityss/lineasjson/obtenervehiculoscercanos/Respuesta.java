/*
 * Gson holder of the Vehiculo list of OvcVehiculo; it starts empty, so a reply without it yields
 * an empty list.
 */
package com.taltaro.cityss.lineasjson.obtenervehiculoscercanos;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
    @Expose
    private final List<OvcVehiculo> Vehiculo = new ArrayList<OvcVehiculo>();

    public List<OvcVehiculo> getVehiculo() {
        return Vehiculo;
    }
}
