/*
 * Gson model of one variant: Codigo and Linea are boxed Integers that stay null when absent, and
 * NombreVariante is a string.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasconcesion;

import com.google.gson.annotations.Expose;

public class Variante {
    @Expose
    private Integer Codigo;
    @Expose
    private Integer Linea;
    @Expose
    private String NombreVariante;

    public Integer getCodigo() {
        return Codigo;
    }

    public Integer getLinea() {
        return Linea;
    }

    public String getNombreVariante() {
        return NombreVariante;
    }
}
