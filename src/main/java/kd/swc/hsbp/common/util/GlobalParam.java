/*
 * Parameters shared by the steps of one piece of work running on the current thread.
 */
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;

public final class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static Object getOrDefault(String key, Object defaultValue) {
        return PARAMS.get().getOrDefault(key, defaultValue);
    }

    public static void clear() {
        PARAMS.remove();
    }
}
