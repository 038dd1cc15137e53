/*
 * Read-only Gson holder of seven strings, Latitud, Longitud, RLatitud, RLongitud and angulo among
 * them, so any numeric use needs parsing by the caller. Absent fields are null. The field Vehiculo
 * shares the class name, and the getter is spelled getangulo, in lower case.
 */
package com.taltaro.cityss.lineasjson.posicionvehiculos;

import com.google.gson.annotations.Expose;

public class Vehiculo {
    @Expose
    private String Vehiculo;
    @Expose
    private String Concesion;
    @Expose
    private String Latitud;
    @Expose
    private String Longitud;
    @Expose
    private String RLatitud;
    @Expose
    private String RLongitud;
    @Expose
    private String angulo;

    public String getVehiculo() {
        return Vehiculo;
    }

    public String getConcesion() {
        return Concesion;
    }

    public String getLatitud() {
        return Latitud;
    }

    public String getLongitud() {
        return Longitud;
    }

    public String getRLatitud() {
        return RLatitud;
    }

    public String getRLongitud() {
        return RLongitud;
    }

    public String getangulo() {
        return angulo;
    }
}
