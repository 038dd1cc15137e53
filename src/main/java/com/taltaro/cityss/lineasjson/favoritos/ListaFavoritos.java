/*
 * Gson holder of three lists of ParadaFavorita, LineaFavorita and RutaFavorita. Each list starts
 * empty, so a new object, or one read from JSON without that key, gives an empty list rather than
 * null. The setters replace a list outright and accept null. The getters return the held list
 * itself, so adding to it changes this object.
 */
package com.taltaro.cityss.lineasjson.favoritos;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ListaFavoritos {
    @Expose
    private List<ParadaFavorita> ParadasFavoritas = new ArrayList<ParadaFavorita>();
    @Expose
    private List<LineaFavorita> LineasFavoritas = new ArrayList<LineaFavorita>();
    @Expose
    private List<RutaFavorita> RutasFavoritas = new ArrayList<RutaFavorita>();

    public List<ParadaFavorita> getParadasFavoritas() {
        return ParadasFavoritas;
    }

    public void setParadasFavoritas(List<ParadaFavorita> paradasFavoritas) {
        ParadasFavoritas = paradasFavoritas;
    }

    public List<LineaFavorita> getLineasFavoritas() {
        return LineasFavoritas;
    }

    public void setLineasFavoritas(List<LineaFavorita> lineasFavoritas) {
        LineasFavoritas = lineasFavoritas;
    }

    public List<RutaFavorita> getRutasFavoritas() {
        return RutasFavoritas;
    }

    public void setRutasFavoritas(List<RutaFavorita> rutasFavoritas) {
        RutasFavoritas = rutasFavoritas;
    }
}
