/*
 * Checks whether text is a number before it is converted.
 */
package kd.swc.hsbp.common.util;

import java.util.regex.Pattern;

public final class SWCNumberValidateUtils {

    /**
     * An optionally signed whole number, such as "12" or "-7".
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

    /**
     * An optionally signed decimal number, such as "12", "-0.5", "3." or ".25".
     */
    private static final Pattern REAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private SWCNumberValidateUtils() {
    }

    public static boolean isNumeric(String str) {
        return str != null && INTEGER.matcher(str).matches();
    }

    public static boolean isRealNumber(String str) {
        return str != null && REAL.matcher(str).matches();
    }
}
