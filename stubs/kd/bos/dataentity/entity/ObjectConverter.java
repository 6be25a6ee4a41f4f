/*
 * Stand-in for the host platform: converts a value to a target type. A null value gives null when
 * nullable, otherwise the type's empty value (0 for numbers, false, "").
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

import kd.bos.stub.Values;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    public static Object convert(Object value, Class<?> type, boolean nullable) {
        if (value == null) {
            return nullable ? null : empty(type);
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == Long.class || type == long.class) {
            return Values.toLong(value);
        }
        if (type == Integer.class || type == int.class) {
            return (int) Values.toLong(value);
        }
        if (type == BigDecimal.class) {
            return Values.toDecimal(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Values.toBoolean(value);
        }
        if (type == String.class) {
            return Values.toStr(value);
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
    }

    private static Object empty(Class<?> type) {
        if (type == Long.class || type == long.class) {
            return 0L;
        }
        if (type == Integer.class || type == int.class) {
            return 0;
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.FALSE;
        }
        return type == String.class ? "" : null;
    }
}
