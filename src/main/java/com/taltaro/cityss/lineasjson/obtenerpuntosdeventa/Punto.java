/*
 * Gson holder of four strings: Lat, Lon, Nombre and Direccion. It has no setters, so Gson fills
 * them and nothing in the class changes them afterwards.
 */
package com.taltaro.cityss.lineasjson.obtenerpuntosdeventa;

import com.google.gson.annotations.Expose;

public class Punto {
    @Expose
    private String Lat;
    @Expose
    private String Lon;
    @Expose
    private String Nombre;
    @Expose
    private String Direccion;

    public String getLat() {
        return Lat;
    }

    public String getLon() {
        return Lon;
    }

    public String getNombre() {
        return Nombre;
    }

    public String getDireccion() {
        return Direccion;
    }
}
