/*
 * Chooses the context a WebView is built on: on API 21 and 22 only, it swaps in a configuration
 * context made from a new Configuration; on every other level the given context passes through
 * unchanged.
 */
package com.taltaro.cityss.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that can be inflated on Android 5.0-5.1, where a WebView built on an AppCompat
 * context with a changed configuration fails: there it is built on a context with the default
 * configuration.
 */
public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    /**
     * Static because it runs inside the super call, before the object exists.
     */
    private static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
