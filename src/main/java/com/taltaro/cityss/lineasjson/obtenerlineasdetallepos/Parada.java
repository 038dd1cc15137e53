/*
 * Gson model of one stop, made of five strings read under their capitalized names. Only Activo and
 * Color have setters, so those two fields can be changed after parsing.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasdetallepos;

import com.google.gson.annotations.Expose;

public class Parada {
    @Expose
    private String Activo;
    @Expose
    private String Color;
    @Expose
    private String Nombre;
    @Expose
    private String PComercial;
    @Expose
    private String Parada;

    public String getActivo() {
        return Activo;
    }

    public String getColor() {
        return Color;
    }

    public String getNombre() {
        return Nombre;
    }

    public String getPComercial() {
        return PComercial;
    }

    public String getParada() {
        return Parada;
    }

    /**
     * Overwrites the parsed value in place, so every holder of this object sees the change.
     */
    public void setActivo(String activo) {
        Activo = activo;
    }

    public void setColor(String color) {
        Color = color;
    }
}
