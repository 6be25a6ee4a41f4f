/*
 * Tells whether a value can be taken as a number of a given Java type: a number of that range
 * or text that reads as one.
 */
package kd.swc.hsbp.business.util;

import java.math.BigDecimal;

public final class NumberUtil {

    private NumberUtil() {
    }

    public static boolean isByte(Object value) {
        return isWholeInRange(value, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    public static boolean isShort(Object value) {
        return isWholeInRange(value, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    public static boolean isInteger(Object value) {
        return isWholeInRange(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static boolean isLong(Object value) {
        return isWholeInRange(value, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Only finiteness as a double is checked, not precision: "1E400" gives false, while "0.1"
     * gives true although 0.1 is not exact as a double.
     */
    public static boolean isDouble(Object value) {
        BigDecimal number = toBigDecimal(value);
        return number != null && !Double.isInfinite(number.doubleValue());
    }

    public static boolean isBigDecimal(Object value) {
        return toBigDecimal(value) != null;
    }

    /**
     * A nonzero value with a positive scale after stripping trailing zeros has a fraction:
     * "127.00" is a whole number and passes isByte, "128" fails the range, "1.5" fails.
     */
    private static boolean isWholeInRange(Object value, long min, long max) {
        BigDecimal number = toBigDecimal(value);
        if (number == null || number.signum() != 0 && number.stripTrailingZeros().scale() > 0) {
            return false;
        }
        return number.compareTo(BigDecimal.valueOf(min)) >= 0 && number.compareTo(BigDecimal.valueOf(max)) <= 0;
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // NaN and infinities have no BigDecimal form, so they count as not numeric. valueOf goes
        // through Double.toString, so 0.1 becomes 0.1 rather than its binary expansion.
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
        }
        if (value instanceof Number) {
            // Other Number types such as Integer, Long and BigInteger are converted through their
            // decimal text.
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are ignored and exponent forms such as "1e3" are accepted;
                // any text that does not parse yields null.
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Null and all other types are never numeric, so every check returns false for them.
        return null;
    }
}
