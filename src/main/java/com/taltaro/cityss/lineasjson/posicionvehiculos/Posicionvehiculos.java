/*
 * Gson holder of the Vehiculos list, which starts empty, so a reply lacking it still yields a
 * list.
 */
package com.taltaro.cityss.lineasjson.posicionvehiculos;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Posicionvehiculos {
    @Expose
    private final List<Vehiculo> Vehiculos = new ArrayList<Vehiculo>();

    public List<Vehiculo> getVehiculos() {
        return Vehiculos;
    }
}
