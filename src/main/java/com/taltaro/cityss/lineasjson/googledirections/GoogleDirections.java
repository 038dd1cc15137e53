/*
 * Root Gson model of a directions response; routes starts as an empty list, so it stays empty when
 * the key is absent.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GoogleDirections {
    @Expose
    private final List<Route> routes = new ArrayList<Route>();

    public List<Route> getRoutes() {
        return routes;
    }
}
