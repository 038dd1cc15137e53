/*
 * Opens the app's private SharedPreferences file named after the package plus "_preferences", the
 * same name the platform uses for default preferences.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file (language, session, stored city).
 */
public abstract class PreferencesUtils {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
