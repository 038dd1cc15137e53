/*
 * Gson holder for one Parada entry, with getters for every @Expose field and setters for all but
 * Latitud and Longitud. Numbers are boxed Integer and Double, so a field missing from the JSON is
 * null and unboxing it throws a NullPointerException. imagen is transient and carries no @Expose,
 * so Gson neither writes nor fills it. It stays null until a caller sets it and exists only in
 * memory.
 */
package com.taltaro.cityss.lineasjson.obtenervariantelinea;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

public class Parada {
    @Expose
    private Integer IDParada;
    @Expose
    private String NombreParada;
    @Expose
    private String PComercial;
    @Expose
    private Integer ParadaCercana;
    @Expose
    private Integer Bus;
    @Expose
    private Integer Id_estado;
    @Expose
    private String Estado;
    /**
     * Latitud and Longitud have no setters, so only Gson gives them values.
     */
    @Expose
    private Double Latitud;
    @Expose
    private Double Longitud;

    public transient Bitmap imagen;

    public Integer getIDParada() {
        return IDParada;
    }

    public void setIDParada(Integer IDParada) {
        this.IDParada = IDParada;
    }

    public String getNombreParada() {
        return NombreParada;
    }

    public void setNombreParada(String nombreParada) {
        NombreParada = nombreParada;
    }

    public String getPComercial() {
        return PComercial;
    }

    public void setPComercial(String PComercial) {
        this.PComercial = PComercial;
    }

    public Integer getParadaCercana() {
        return ParadaCercana;
    }

    public void setParadaCercana(Integer paradaCercana) {
        ParadaCercana = paradaCercana;
    }

    public Integer getBus() {
        return Bus;
    }

    public void setBus(Integer bus) {
        Bus = bus;
    }

    public Integer getId_estado() {
        return Id_estado;
    }

    public void setId_estado(Integer id_estado) {
        Id_estado = id_estado;
    }

    public String getEstado() {
        return Estado;
    }

    public void setEstado(String estado) {
        Estado = estado;
    }

    public Double getLatitud() {
        return Latitud;
    }

    public Double getLongitud() {
        return Longitud;
    }
}
