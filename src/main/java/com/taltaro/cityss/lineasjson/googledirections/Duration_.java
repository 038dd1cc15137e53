/*
 * Gson model for a step's duration, keeping only its text form.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class Duration_ {
    @Expose
    private String text;

    public String getText() {
        return  text;
    }
}
