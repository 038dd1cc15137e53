/*
 * Gson model of one directions step: distance and duration text, the instruction string with its
 * HTML, a polyline, the start point and the travel mode. @SerializedName maps the snake_case JSON
 * keys onto camelCase fields; a field with that annotation can be renamed freely, but a field
 * without it would then be read from a different key.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Step {
    @Expose
    private Distance_ distance;
    @Expose
    private Duration_ duration;
    @SerializedName("html_instructions")
    @Expose
    private String htmlInstructions;
    @Expose
    private Polyline polyline;
    @SerializedName("start_location")
    @Expose
    private StartLocation_ startLocation;
    @SerializedName("travel_mode")
    @Expose
    private String travelMode;

    public Distance_ getDistance() {
        return distance;
    }

    public Duration_ getDuration() {
        return duration;
    }

    public String getHtmlInstructions() {
        return htmlInstructions;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public StartLocation_ getStartLocation() {
        return startLocation;
    }

    public String getTravelMode() {
        return travelMode;
    }
}
