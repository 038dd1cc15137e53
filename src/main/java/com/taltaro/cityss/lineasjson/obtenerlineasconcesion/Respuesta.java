/*
 * Gson model that holds a Comercial string and a Variantes wrapper; the wrapper in turn holds the
 * list of Variante objects.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasconcesion;

import com.google.gson.annotations.Expose;

public class Respuesta {
    @Expose
    private String Comercial;
    @Expose
    private Variantes Variantes;

    public String getComercial() {
        return Comercial;
    }

    public Variantes getVariantes() {
        return Variantes;
    }
}
