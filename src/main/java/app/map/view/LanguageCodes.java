package app.map.view;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Language codes as the tile URLs take them: three letters, bibliographic form (ISO 639-2/B),
 * e.g. "en" gives "eng" and "de" gives "ger".
 */
final class LanguageCodes {
    private static final Map<String, String> BIBLIOGRAPHIC = new HashMap<String, String>();

    static {
        String[] pairs = {"sqi", "alb", "hye", "arm", "eus", "baq", "mya", "bur", "zho", "chi", "ces", "cze",
                "nld", "dut", "fra", "fre", "kat", "geo", "deu", "ger", "ell", "gre", "isl", "ice", "mkd", "mac",
                "mri", "mao", "msa", "may", "fas", "per", "ron", "rum", "slk", "slo", "bod", "tib", "cym", "wel"};
        for (int i = 0; i < pairs.length; i += 2) {
            BIBLIOGRAPHIC.put(pairs[i], pairs[i + 1]);
        }
    }

    private LanguageCodes() {
    }

    /** Returns null for a code that names no language. */
    static String normalize(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        String iso3;
        try {
            iso3 = new Locale(code.trim()).getISO3Language();
        } catch (MissingResourceException e) {
            return null;
        }
        String b = BIBLIOGRAPHIC.get(iso3);
        return b != null ? b : iso3;
    }
}
