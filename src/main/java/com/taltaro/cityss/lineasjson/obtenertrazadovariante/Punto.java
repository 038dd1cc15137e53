/*
 * Gson holder of Lat and Lon as strings, with no setters, null when absent.
 */
package com.taltaro.cityss.lineasjson.obtenertrazadovariante;

import com.google.gson.annotations.Expose;

public class Punto {
    @Expose
    private String Lat;
    @Expose
    private String Lon;

    public String getLat() {
        return Lat;
    }

    public String getLon() {
        return Lon;
    }
}
