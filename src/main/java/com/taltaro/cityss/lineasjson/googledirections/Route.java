/*
 * Gson model of one route, made of its bounds and a list of legs; the list stays empty when the
 * key is absent.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Route {
    @Expose
    private Bounds bounds;
    @Expose
    private final List<Leg> legs = new ArrayList<Leg>();

    public Bounds getBounds() {
        return bounds;
    }

    public List<Leg> getLegs() {
        return legs;
    }
}
