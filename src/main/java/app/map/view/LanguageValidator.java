package app.map.view;

final class LanguageValidator {
    private LanguageValidator() {
    }

    /** A tile language tag is three lower-case letters. */
    static boolean isValid(String tag) {
        return tag != null && tag.matches("[a-z]{3}");
    }

    static String normalize(String s) {
        return s == null ? null : s.trim();
    }
}
