/*
 * Drives JudeConditionHelper.judeCondition through a table of single-condition cases, one operator
 * and data type per assertion. Each case builds a data row with one field plus a fixed payroll end
 * date. It wraps the operator, value, data type and value type in a ConditionInfo named c, and
 * reads back the boolean the helper stores under that name.
 */
package kd.swc.hsbp.business.addperson.rulefilte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.swc.hsbp.business.testdata.Rows;
import kd.swc.hsbp.common.vo.ConditionInfo;

class JudeConditionHelperTest {

    /**
     * Org scope for the hierarchy operators: key 10 covers 10 and 11, so 11 counts as 10 or a sub
     * of it while 12 does not.
     */
    private static final Map<String, Set<String>> ORGS = Collections.singletonMap("10", new HashSet<>(Arrays.asList("10", "11")));

    private static boolean judge(Object left, String operator, String value, String dataType) {
        return judge(left, operator, value, dataType, null);
    }

    /**
     * The param is spelled HSBS_EMPLOYEE.Field while the row key is lower case, so the passing
     * cases rely on the helper matching the two regardless of case.
     */
    private static boolean judge(Object left, String operator, String value, String dataType, String valueType) {
        Map<String, Object> data = new HashMap<>();
        data.put("hsbs_employee.field", left);
        // Only read by the case whose value type is 1, where the value names this key instead of
        // holding a literal.
        data.put("hsas_calpayrolltask.enddate", Rows.d("2026-12-31"));
        ConditionInfo condition = new ConditionInfo();
        condition.setName("c");
        condition.setParam("HSBS_EMPLOYEE.Field");
        condition.setOperators(operator);
        condition.setValue(value);
        condition.setDataType(dataType);
        condition.setValueType(valueType);
        Map<String, Boolean> result = new HashMap<>();
        JudeConditionHelper.judeCondition(data, result, condition, ORGS, Collections.emptyMap());
        // Unboxing into boolean needs the helper to have stored an entry under c.
        return result.get("c");
    }

    @Test
    void judgesEachOperatorByDataType() {
        assertEquals(true, judge("A", "=", "A", "text"));
        assertEquals(false, judge("A", "!=", "A", "text"));
        assertEquals(true, judge("B", "in", "A, B", null));
        assertEquals(true, judge("C", "not in", "A,B", null));
        assertEquals(true, judge("Senior", "like", "nio", null));
        assertEquals(false, judge("Senior", "not like", "nio", null));
        // numbers compare by value, text by characters
        assertEquals(true, judge(new BigDecimal("10.0"), ">", "9", "num"));
        // As text, 10 is not above 9 because the character 1 sorts before 9.
        assertEquals(false, judge("10", ">", "9", "text"));
        assertEquals(true, judge(10, ">=", "10", "num"));
        assertEquals(true, judge(2, "<", "2.5", "num"));
        assertEquals(false, judge(3, "<=", "2.5", "num"));
        // The time of day is dropped, so 08:30 on that day still equals the plain date.
        assertEquals(true, judge(java.sql.Timestamp.valueOf("2026-12-01 08:30:00"), "=", "2026-12-01", "date"));
        assertEquals(true, judge(Rows.d("2026-11-30"), "<", "2026-12-01", "date"));
        assertEquals(true, judge(Boolean.TRUE, "=", "1", "boolean"));
        assertEquals(true, judge(Rows.d("2026-12-31"), "=", "hsas_calpayrolltask.enddate", "date", "1"));
        assertEquals(true, judge(11L, "is or is sub", "10", null));
        assertEquals(false, judge(12L, "is or is sub", "10", null));
        assertEquals(true, judge(12L, "not and not sub", "10", null));
        // a missing value satisfies only the null check and the negative operators
        assertEquals(true, judge(null, "is null", null, null));
        // An empty string is treated like null here.
        assertEquals(false, judge("", "is not null", null, null));
        assertEquals(false, judge(null, "=", "A", "text"));
        assertEquals(true, judge(null, "!=", "A", "text"));
        assertThrows(IllegalArgumentException.class, () -> judge("A", "between", "A", "text"));
    }
}
