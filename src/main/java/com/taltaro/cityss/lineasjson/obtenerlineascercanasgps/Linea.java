/*
 * Gson model of one line made of four plain strings, with NumeroLinea kept as a String rather than
 * parsed. There is no @SerializedName, so each JSON key must match its capitalized field name
 * exactly.
 */
package com.taltaro.cityss.lineasjson.obtenerlineascercanasgps;

import com.google.gson.annotations.Expose;

public class Linea {
    @Expose
    private String Color;
    @Expose
    private String Comercial;
    @Expose
    private String NombreLinea;
    @Expose
    private String NumeroLinea;

    public String getColor() {
        return Color;
    }

    public String getComercial() {
        return Comercial;
    }

    public String getNombreLinea() {
        return NombreLinea;
    }

    public String getNumeroLinea() {
        return NumeroLinea;
    }
}
