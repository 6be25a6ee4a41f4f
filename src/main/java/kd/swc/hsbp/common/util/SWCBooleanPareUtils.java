/*
 * Reduces a boolean expression made of "true"/"false", brackets, '&' and '|' to one value; '&'
 * binds tighter than '|'. Example: "(true&false)|true" gives true.
 */
package kd.swc.hsbp.common.util;

public class SWCBooleanPareUtils {

    public static boolean dealBrackets(String express) {
        int[] pos = {0};
        boolean result = parseOr(express.replace(" ", ""), pos);
        if (pos[0] != express.replace(" ", "").length()) {
            throw new IllegalArgumentException("bad boolean expression: " + express);
        }
        return result;
    }

    private static boolean parseOr(String s, int[] pos) {
        boolean value = parseAnd(s, pos);
        while (pos[0] < s.length() && s.charAt(pos[0]) == '|') {
            pos[0]++;
            boolean right = parseAnd(s, pos);
            value = value || right;
        }
        return value;
    }

    private static boolean parseAnd(String s, int[] pos) {
        boolean value = parseTerm(s, pos);
        while (pos[0] < s.length() && s.charAt(pos[0]) == '&') {
            pos[0]++;
            boolean right = parseTerm(s, pos);
            value = value && right;
        }
        return value;
    }

    private static boolean parseTerm(String s, int[] pos) {
        if (s.startsWith("(", pos[0])) {
            pos[0]++;
            boolean value = parseOr(s, pos);
            if (!s.startsWith(")", pos[0])) {
                throw new IllegalArgumentException("missing ')' in " + s);
            }
            pos[0]++;
            return value;
        }
        if (s.startsWith("true", pos[0])) {
            pos[0] += 4;
            return true;
        }
        if (s.startsWith("false", pos[0])) {
            pos[0] += 5;
            return false;
        }
        throw new IllegalArgumentException("bad boolean expression at " + pos[0] + ": " + s);
    }
}
