/* Stand-in for the host platform: converts a value to a number, boolean or string type; text that does not parse throws, a null value gives null when nullable, else the type's zero. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public class ObjectConverter {

    private ObjectConverter() {
    }

    public static Object convert(Object value, Class<?> type, boolean nullable) {
        if (value == null) {
            return nullable ? null : zero(type);
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue() != 0;
            }
            String text = value.toString().trim();
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.valueOf(text);
            }
            throw new IllegalArgumentException("Cannot convert " + value + " to Boolean");
        }
        BigDecimal number = value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO)
                : new BigDecimal(value.toString().trim());
        if (type == BigDecimal.class) {
            return number;
        }
        if (type == Double.class || type == double.class) {
            return number.doubleValue();
        }
        if (type == Long.class || type == long.class) {
            return number.longValueExact();
        }
        if (type == Integer.class || type == int.class) {
            return number.intValueExact();
        }
        if (type == Short.class || type == short.class) {
            return number.shortValueExact();
        }
        if (type == Byte.class || type == byte.class) {
            return number.byteValueExact();
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
    }

    private static Object zero(Class<?> type) {
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.FALSE;
        }
        return type == String.class ? null : convert(BigDecimal.ZERO, type, true);
    }
}
