/*
 * Pairs an untyped data object with an ItemType, so readers know which cast data needs.
 */
package com.taltaro.cityss.actividades.favoritos;

public class FavoritoItem {
    public enum ItemType {Parada, Linea, Ruta}

    public final Object data;
    public final ItemType type;

    public FavoritoItem(Object data, ItemType type) {
        this.data = data;
        this.type = type;
    }
}
