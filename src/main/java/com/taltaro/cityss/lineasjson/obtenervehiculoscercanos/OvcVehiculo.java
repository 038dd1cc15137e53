/*
 * Read-only Gson holder: NombreLinea, Tiempo, Comercial and TSync are strings, and IdVehiculo and
 * Sync are boxed Integers. With no setters, only Gson fills it. An Integer absent from the JSON is
 * null, so unboxing it throws.
 */
package com.taltaro.cityss.lineasjson.obtenervehiculoscercanos;

import com.google.gson.annotations.Expose;

public class OvcVehiculo {
    @Expose
    private String NombreLinea;
    @Expose
    private Integer IdVehiculo;
    @Expose
    private String Tiempo;
    @Expose
    private Integer Sync;
    @Expose
    private String Comercial;
    @Expose
    private String TSync;

    public String getNombreLinea() {
        return NombreLinea;
    }

    public Integer getIdVehiculo() {
        return IdVehiculo;
    }

    public String getTiempo() {
        return Tiempo;
    }

    public Integer getSync() {
        return Sync;
    }

    public String getComercial() {
        return Comercial;
    }

    public String getTSync() {
        return TSync;
    }
}
