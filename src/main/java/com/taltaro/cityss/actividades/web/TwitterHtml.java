package com.taltaro.cityss.actividades.web;

import android.content.Context;

import app.location.AssetReader;

import com.taltaro.cityss.CityData;

class TwitterHtml {
    TwitterHtml() {
    }

    /**
     * A configured twitter user wins. An empty one uses the default user. When none is configured,
     * the user is chosen by city, with unknown cities using the default.
     */
    String getTwitterHtml(Context context) {
        String str = CityData.twitter;
        if (str == null) {
            String str2 = CityData.cityId;
            if (str2 != null) {
                String twitterUser;
                str2.hashCode();
                switch (str2) {
                    case "lpa":
                        twitterUser = "exampleuser3";
                        break;
                    case "mga":
                        twitterUser = "exampleuser4";
                        break;
                    case "sev":
                        twitterUser = "exampleuser6";
                        break;
                    case "cba":
                        twitterUser = "exampleuser2";
                        break;
                    case "scz":
                        twitterUser = "exampleuser5";
                        break;
                    case "cad":
                        twitterUser = "exampleuser1";
                        break;
                    default:
                        twitterUser = "exampleuser0";
                        break;
                }
                str = twitterUser;
            }
        } else if (str.isEmpty()) {
            str = "exampleuser0";
        }
        String readAsset = new AssetReader().readAsset(context, "www/twitter.html");
        // When neither a user nor a city ID is set, the template is returned with the placeholder
        // untouched.
        return str != null ? readAsset.replace("[TWITTERUSER]", str) : readAsset;
    }
}
