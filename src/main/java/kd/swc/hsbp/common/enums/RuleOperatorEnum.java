/*
 * Operators of a calculation list rule condition, by the value stored in the rule content.
 */
package kd.swc.hsbp.common.enums;

public enum RuleOperatorEnum {
    /**
     * Values must stay distinct when case is ignored, because getByValue returns the first match
     * in declaration order.
     */
    EQUALS("="), NOT_EQUALS("!="), GREATER(">"), GREATER_EQUALS(">="), LESS("<"), LESS_EQUALS("<="),
    IN("in"), NOT_IN("not in"), LIKE("like"), NOT_LIKE("not like"), IS_NULL("is null"), IS_NOT_NULL("is not null"),
    IS_OR_IS_SUB("is or is sub"), NOT_AND_NOTSUB("not and not sub");

    private final String value;

    RuleOperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The input is trimmed and compared ignoring case, so " IN " and "In" both give IN. A null or
     * unknown value gives null.
     */
    public static RuleOperatorEnum getByValue(String value) {
        for (RuleOperatorEnum operator : values()) {
            if (operator.value.equalsIgnoreCase(value == null ? null : value.trim())) {
                return operator;
            }
        }
        return null;
    }
}
