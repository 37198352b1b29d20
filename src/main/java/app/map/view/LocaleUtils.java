package app.map.view;

import java.util.Locale;

final class LocaleUtils {
    private LocaleUtils() {
    }

    static Locale getLocale() {
        return Locale.getDefault();
    }

    /** The language code of the locale, e.g. "de" for Locale.GERMANY. */
    static String toCode(Locale locale) {
        return locale.getLanguage();
    }
}
