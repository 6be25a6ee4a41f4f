/*
 * Judges one list rule condition against the data map of one salary file and records the outcome
 * under the condition's name. The value compared is the file's "entity.field" entry named by the
 * condition's param; the other side is the literal value, or for valueType "1" another
 * "entity.field" entry. The condition's dataType ("num", "date", "boolean", otherwise text) decides
 * how two values compare; "in" lists are comma-separated, and the two sub-organization operators
 * look the value up in the expanded admin-org set of the condition value. A missing value only
 * satisfies "is null" and the negative operators.
 */
package kd.swc.hsbp.business.addperson.rulefilte;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.ConditionInfo;

public class JudeConditionHelper {

    public static void judeCondition(Map<String, Object> data, Map<String, Boolean> resultMap, ConditionInfo conditionInfo,
                                     Map<String, Set<String>> subAdminOrgMap, Map<String, Object> taskMap) {
        Object left = data.get(conditionInfo.getParam().toLowerCase());
        Object right = conditionInfo.getValue();
        if (SWCStringUtils.equals(conditionInfo.getValueType(), "1") && right != null) {
            right = data.get(conditionInfo.getValue().toLowerCase());
        }
        RuleOperatorEnum operator = RuleOperatorEnum.getByValue(conditionInfo.getOperators());
        if (operator == null) {
            throw new IllegalArgumentException("unknown rule operator: " + conditionInfo.getOperators());
        }
        resultMap.put(conditionInfo.getName(), judge(operator, conditionInfo.getDataType(), left, right,
                subAdminOrgMap.getOrDefault(conditionInfo.getValue(), Collections.emptySet())));
    }

    private static boolean judge(RuleOperatorEnum operator, String dataType, Object left, Object right, Set<String> adminOrgIds) {
        boolean empty = left == null || left.toString().isEmpty();
        switch (operator) {
            case IS_NULL:
                return empty;
            case IS_NOT_NULL:
                return !empty;
            case NOT_EQUALS:
            case NOT_IN:
            case NOT_LIKE:
            case NOT_AND_NOTSUB:
                return empty || !judge(negate(operator), dataType, left, right, adminOrgIds);
            default:
                break;
        }
        if (empty || right == null) {
            return false;
        }
        switch (operator) {
            case EQUALS:
                return compare(dataType, left, right) == 0;
            case GREATER:
                return compare(dataType, left, right) > 0;
            case GREATER_EQUALS:
                return compare(dataType, left, right) >= 0;
            case LESS:
                return compare(dataType, left, right) < 0;
            case LESS_EQUALS:
                return compare(dataType, left, right) <= 0;
            case IN:
                for (String item : right.toString().split(",")) {
                    if (compare(dataType, left, item.trim()) == 0) {
                        return true;
                    }
                }
                return false;
            case LIKE:
                return text(left).contains(text(right));
            case IS_OR_IS_SUB:
                return adminOrgIds.contains(text(left));
            default:
                return false;
        }
    }

    private static RuleOperatorEnum negate(RuleOperatorEnum operator) {
        switch (operator) {
            case NOT_EQUALS:
                return RuleOperatorEnum.EQUALS;
            case NOT_IN:
                return RuleOperatorEnum.IN;
            case NOT_LIKE:
                return RuleOperatorEnum.LIKE;
            default:
                return RuleOperatorEnum.IS_OR_IS_SUB;
        }
    }

    private static int compare(String dataType, Object left, Object right) {
        if ("num".equals(dataType)) {
            return new BigDecimal(text(left)).compareTo(new BigDecimal(text(right)));
        }
        if ("date".equals(dataType)) {
            return day(left).compareTo(day(right));
        }
        if ("boolean".equals(dataType)) {
            return Boolean.compare(bool(left), bool(right));
        }
        return text(left).compareTo(text(right));
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString().trim();
    }

    private static boolean bool(Object value) {
        String text = text(value);
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** A date or a "yyyy-MM-dd..." text as "yyyy-MM-dd", so dates compare by day. */
    private static String day(Object value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (value instanceof Date) {
            return format.format((Date) value);
        }
        try {
            return format.format(format.parse(text(value)));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
    }
}
