/* Stand-in for the host platform: null-safe object helpers. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ObjectUtils {

    public static boolean nullSafeEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.getClass().isArray() && b.getClass().isArray()) {
            return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
        }
        return a.equals(b);
    }
}
