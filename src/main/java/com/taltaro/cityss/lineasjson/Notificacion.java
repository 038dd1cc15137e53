/*
 * Mutable holder of idNotificacion, idEstado, colorFondo and a textos JSONArray, with no
 * behaviour.
 */
package com.taltaro.cityss.lineasjson;

import org.json.JSONArray;

public class Notificacion {
    public int idNotificacion;
    public String idEstado;
    public String colorFondo;
    public JSONArray textos;
}
