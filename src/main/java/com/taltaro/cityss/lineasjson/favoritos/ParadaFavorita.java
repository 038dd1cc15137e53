/*
 * Gson holder of four @Expose strings with getters and setters; unset fields are null.
 * LatitudParada and LongitudParada are kept as text, so a caller wanting numbers must parse them
 * and handle null or unreadable values.
 */
package com.taltaro.cityss.lineasjson.favoritos;

import com.google.gson.annotations.Expose;

public class ParadaFavorita {
    @Expose
    private String CodigoParada;
    @Expose
    private String NombreParada;
    @Expose
    private String LatitudParada;
    @Expose
    private String LongitudParada;

    public String getCodigoParada() {
        return CodigoParada;
    }

    public void setCodigoParada(String codigoParada) {
        CodigoParada = codigoParada;
    }

    public String getNombreParada() {
        return NombreParada;
    }

    public void setNombreParada(String nombreParada) {
        NombreParada = nombreParada;
    }

    public String getLatitudParada() {
        return LatitudParada;
    }

    public void setLatitudParada(String latitudParada) {
        LatitudParada = latitudParada;
    }

    public String getLongitudParada() {
        return LongitudParada;
    }

    public void setLongitudParada(String longitudParada) {
        LongitudParada = longitudParada;
    }
}
