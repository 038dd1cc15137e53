/*
 * Produces the Twitter page HTML by putting an account name into the twitter.html asset in place
 * of [TWITTERUSER].
 */
package com.taltaro.cityss.actividades.web;

import android.content.Context;

import app.location.AssetReader;

import com.taltaro.cityss.CityData;

class TwitterHtml {
    TwitterHtml() {
    }

    String getTwitterHtml(Context context) {
        String user = CityData.twitter;
        // With no configured account, the city id picks one: each listed id has a fixed account
        // and any other id gets the default. If the city id is also null, user stays null.
        if (user == null) {
            String cityId = CityData.cityId;
            if (cityId != null) {
                String twitterUser;
                switch (cityId) {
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
                user = twitterUser;
            }
        } else if (user.isEmpty()) {
            user = "exampleuser0";
        }
        String template = new AssetReader().readAsset(context, "www/twitter.html");
        // When no account could be chosen, the template is returned with its placeholder
        // untouched.
        return user != null ? template.replace("[TWITTERUSER]", user) : template;
    }
}
