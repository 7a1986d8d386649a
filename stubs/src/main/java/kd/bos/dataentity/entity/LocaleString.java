/* Stand-in for the platform's localized text: a map of locale id to text. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public String getItem(String localeId) {
        return get(localeId);
    }

    public void setItem(String localeId, String value) {
        put(localeId, value);
    }
}
