/*
 * Gson model of one schedule entry: ID, line ID, Nodo and a list of Tipologia objects, which stays
 * empty when absent. The other fields are read under their capitalized names, while LineaID needs
 * @SerializedName for the underscored key Linea_ID.
 */
package com.taltaro.cityss.lineasjson.obtenerhorarios;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Horario {
    @Expose
    private String ID;
    @SerializedName("Linea_ID")
    @Expose
    private String LineaID;
    @Expose
    private String Nodo;
    @Expose
    private final List<Tipologia> Tipologias = new ArrayList<Tipologia>();

    public String getID() {
        return ID;
    }

    public String getLineaID() {
        return LineaID;
    }

    public String getNodo() {
        return Nodo;
    }

    public List<Tipologia> getTipologias() {
        return Tipologias;
    }
}
