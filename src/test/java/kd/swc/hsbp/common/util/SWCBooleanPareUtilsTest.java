/*
 * Checks the boolean expression evaluator: bracketed groups are evaluated first, & binds tighter
 * than |, nested brackets work, and an unclosed bracket throws IllegalArgumentException.
 */
package kd.swc.hsbp.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SWCBooleanPareUtilsTest {

    @Test
    void bracketsFirstThenAndBeforeOr() {
        assertTrue(SWCBooleanPareUtils.dealBrackets("(true&false)|true"));
        // false&false is evaluated first, which leaves true|false, and that is true.
        assertTrue(SWCBooleanPareUtils.dealBrackets("true|false&false"));
        assertFalse(SWCBooleanPareUtils.dealBrackets("(true|false)&false"));
        assertFalse(SWCBooleanPareUtils.dealBrackets("((false))|(true&(false|false))"));
        assertThrows(IllegalArgumentException.class, () -> SWCBooleanPareUtils.dealBrackets("(true&false"));
    }
}
