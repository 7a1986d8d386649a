/* Stand-in for the platform's language type: a locale id such as "en_US" and its java.util.Locale. */
package kd.bos.lang;

import java.util.Locale;

public final class Lang {

    private final Locale locale;

    private Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang from(String localeId) {
        return new Lang(Locale.forLanguageTag(localeId.trim().replace('_', '-')));
    }

    public Locale getLocale() {
        return locale;
    }
}
