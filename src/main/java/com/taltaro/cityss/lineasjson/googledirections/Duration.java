/*
 * Gson model that holds only the text form of a duration.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class Duration {
    @Expose
    private String text;

    public String getText() {
        return text;
    }
}
