/* Stand-in for the host platform: a text with values per language; one language is kept here. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString result = new LocaleString();
        result.putAll(map);
        return result;
    }

    public String getLocaleValue() {
        // This stub always reads the zh_CN entry first and, when that is missing, takes whichever
        // entry the map happens to yield first, whereas the platform's LocaleString reads the
        // entry for the current request's language.
        String value = get(DEFAULT);
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(DEFAULT);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
