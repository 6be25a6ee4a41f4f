/*
 * Evaluates a boolean expression of the literals true and false, brackets, & (and) and | (or),
 * such as "(true&false)|true". & binds tighter than |.
 */
package kd.swc.hsbp.common.util;

public final class SWCBooleanPareUtils {

    private SWCBooleanPareUtils() {
    }

    /**
     * Recursive descent: or() reads and() operands, and and() reads literals or bracketed groups.
     * Tracing "true|false&false", the first and() gives true. After |, the second and() reads
     * false&false as false, so the result is true. A null expression throws at trim().
     */
    public static boolean dealBrackets(String express) {
        // an expression without conditions restricts nothing
        if (express.trim().isEmpty()) {
            return true;
        }
        // Only spaces are stripped. A tab or line break reaches operand() and throws.
        Parser parser = new Parser(express.replace(" ", ""));
        boolean result = parser.or();
        // For "true)", parsing stops at position 4 of 5, so the trailing text throws instead of
        // being ignored.
        if (parser.pos != parser.text.length()) {
            throw new IllegalArgumentException("Invalid boolean expression: " + express);
        }
        return result;
    }

    private static final class Parser {
        private final String text;
        /**
         * The index of the next unread character, shared by all the recursive calls.
         */
        private int pos;

        private Parser(String text) {
            this.text = text;
        }

        private boolean or() {
            boolean result = and();
            while (pos < text.length() && text.charAt(pos) == '|') {
                pos++;
                // evaluated first so that the whole operand is consumed
                boolean right = and();
                result = result || right;
            }
            return result;
        }

        private boolean and() {
            boolean result = operand();
            while (pos < text.length() && text.charAt(pos) == '&') {
                pos++;
                // The operand is read before combining. result && operand() would skip reading it
                // when result is false and leave pos mid-expression.
                boolean right = operand();
                result = result && right;
            }
            return result;
        }

        private boolean operand() {
            // The bracket recurses into or(), so groups nest to any depth.
            if (text.startsWith("(", pos)) {
                pos++;
                boolean result = or();
                if (!text.startsWith(")", pos)) {
                    throw new IllegalArgumentException("Missing ) at " + pos + " in " + text);
                }
                pos++;
                return result;
            }
            // Literals are case-sensitive, so "True" throws.
            if (text.startsWith("true", pos)) {
                pos += 4;
                return true;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return false;
            }
            throw new IllegalArgumentException("Unexpected text at " + pos + " in " + text);
        }
    }
}
