/*
 * Gson holder of a distance, a duration and a list of Step. The steps list starts empty, so JSON
 * without steps still yields a list.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Leg {
    @Expose
    private Distance distance;
    @Expose
    private Duration duration;
    @Expose
    private final List<Step> steps = new ArrayList<Step>();

    public Distance getDistance() {
        return distance;
    }

    public Duration getDuration() {
        return duration;
    }

    public List<Step> getSteps() {
        return steps;
    }
}
