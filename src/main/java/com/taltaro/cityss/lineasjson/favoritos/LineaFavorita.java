/*
 * Gson holder of four public @Expose strings, read and written directly; unset fields are null.
 */
package com.taltaro.cityss.lineasjson.favoritos;

import com.google.gson.annotations.Expose;

public class LineaFavorita {
    @Expose
    public String Linea_Codigo;
    @Expose
    public String Linea_Descripcion;
    @Expose
    public String Comercial_Codigo;
    @Expose
    public String Comercial_Color;
}
