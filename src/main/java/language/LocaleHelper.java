/*
 * Holds a single empty static hook, so calling it any number of times changes no state.
 */
package language;

/**
 * LanguageUtils.setLocale calls prepare() before it builds a LocaleList (API 24+).
 * Nothing has to be set up first on the platform versions the app runs on, so it does nothing.
 */
abstract class LocaleHelper {

    static void prepare() {
    }
}
