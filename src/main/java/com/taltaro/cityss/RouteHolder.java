/*
 * Wraps one StopInfo for the selected route; fill builds a new object rather than editing the old
 * one, so a StopInfo already returned by getData keeps its earlier values.
 */
package com.taltaro.cityss;

import model.StopInfo;

public class RouteHolder {
    private StopInfo route;

    RouteHolder() {
        route = new StopInfo();
    }

    void fill(String id, String name, Double lat, Double lng, String shortId) {
        route = new StopInfo();
        route.id = id;
        route.name = name;
        route.lat = lat;
        route.lng = lng;
        route.shortId = shortId;
    }

    public String getRouteId() {
        return route.id;
    }

    String getRouteName() {
        return route.name;
    }

    public StopInfo getData() {
        return route;
    }
}
