/*
 * Applies a language to the app's resources and remembers it, storing the choice in shared
 * preferences under "language". setLanguage parses a plain code such as "es" or a code with a
 * region, switches the default Locale and the resource configuration, and records the code for
 * getLanguage. restoreLanguage replays the saved code, and an empty saved code changes nothing.
 * The device locale captured when the class loads is kept so that an empty code can return to it.
 */
package language;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import prefs.PreferencesUtils;
import config.AppConfig;

import java.security.InvalidParameterException;
import java.util.Locale;

public abstract class LanguageUtils {

    private static String currentLanguage;

    /**
     * This is captured when the class loads, before any setLocale call replaces the default.
     */
    private static final Locale defaultLocale = Locale.getDefault();

    public static ContextWrapper setLocale(Context context, String lang) {
        // An empty code is rejected here; returning to the device locale goes through setLanguage
        // with checkChange set to true.
        if (lang.equals("")) {
            throw new InvalidParameterException("lang_code == \"\"");
        }

        return setLocale(context, new Locale(lang));
    }

    static ContextWrapper setLocale(Context context, final Locale locale) {
        Locale.setDefault(locale);

        final Resources res = context.getResources();
        Configuration config = res.getConfiguration();

        int sdk = Build.VERSION.SDK_INT;

        config.setLocale(locale);

        // On API 24 and later, the locale list and the layout direction are also set.
        if (sdk >= Build.VERSION_CODES.N) {
            LocaleHelper.prepare();
            LocaleList localeList = LocaleListHelper.toLocaleList(
                    new Locale[]{locale}
            );
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            config.setLayoutDirection(locale);
        }

        // The returned wrapper holds the new configuration context, and the shared Resources is
        // also updated in place so that existing holders of it see the new locale.
        context = context.createConfigurationContext(config);

        res.updateConfiguration(config, res.getDisplayMetrics());
        return new ContextWrapper(context);
    }

    public static String getLanguage() {
        // This stays empty until a setLanguage call succeeds.
        return currentLanguage == null ? "" : currentLanguage;
    }

    public static void restoreLanguage(ContextWrapper context) {
        applySavedLanguage(context, PreferencesUtils.getPreferences(context));
    }

    private static void applySavedLanguage(ContextWrapper context, SharedPreferences preferences) {
        final String language = preferences.getString("language", "");
        setLanguage(context, language, false);
    }

    public static void setLanguage(ContextWrapper context, String language, boolean checkChange) {

        if (AppConfig.debug) {
            Log.e("cityss", "CustomLanguage setLanguage " + language + " " + checkChange);
        }

        // An empty code is applied only when checkChange is true, which resets to the startup
        // locale; otherwise the call does nothing.
        if (!language.equals("") || checkChange) {

            try {

                Locale locale = null;

                if (language.equals("")) {
                    locale = defaultLocale;
                } else {
                    if (language.contains("-r") || language.contains("-")) {
                        // The pattern splits on "-" or "-r", so "pt-rBR" and "pt-BR" both give
                        // language "pt" and region "BR".
                        String[] args = language.split("-(r)?");
                        locale = new Locale(args[0], args[1]);
                    } else {
                        locale = new Locale(language);
                    }
                }

                if (locale != null) {
                    LanguageUtils.setLocale(context, locale);
                    // The code is recorded only after setLocale returns without throwing.
                    currentLanguage = language;
                }

            } catch (Exception e) {

                // Exceptions, such as one from a code with nothing after the dash, are swallowed
                // here, and the previous language stays recorded.
                if (AppConfig.debug) {
                    Log.e("cityss", "CustomLanguage - " +
                            (e.getMessage() != null ? e.getMessage() : ""));
                }

            }
        }
    }

    public static void saveLanguage(ContextWrapper context, String language) {
        SharedPreferences.Editor editor = PreferencesUtils.getPreferences(context).edit();
        editor.putString("language", language);
        // commit writes synchronously, so the value is stored by the time this method returns.
        editor.commit();
    }

}
