/*
 * Wraps an array of locales in an Android LocaleList, a class that exists only on API 24 and
 * later.
 */
package language;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListHelper {

    public static LocaleList toLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

}
