/*
 * Gson model that holds a step's polyline as its points string.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class Polyline {
    @Expose
    private String points;

    public String getPoints() {
        return points;
    }
}
