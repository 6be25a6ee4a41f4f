/*
 * Stand-in for the host platform: value rules of data objects (initial values, conversions on set and
 * get, the stored form of each field kind, and comparison as a filter sees it).
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public final class Values {
    private Values() {
    }

    public static Object initialValue(IDataEntityProperty property, DynamicObject owner) {
        if (property instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) property).getItemType(), owner);
        }
        if (property instanceof MulBasedataProp) {
            return new DynamicObjectCollection(((MulBasedataProp) property).getDynamicCollectionItemPropertyType(), owner);
        }
        if (property instanceof DecimalProp) {
            return BigDecimal.ZERO;
        }
        if (property instanceof IntegerProp) {
            return 0;
        }
        if (property instanceof LongProp || property instanceof BigIntProp) {
            return 0L;
        }
        if (property instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        if (property instanceof TextProp || property instanceof ComboProp) {
            return "";
        }
        return null;
    }

    /** A base data value held as an id is loaded when read. */
    public static Object resolve(IDataEntityProperty property, Object value) {
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            Object key = refKey(property, value);
            return isEmptyKey(key) ? null : Store.loadReference(((BasedataProp) property).getBaseEntityId(), key);
        }
        return value;
    }

    public static Object assign(IDataEntityProperty property, Object value, DynamicObject owner) {
        if (value == null) {
            return property instanceof EntryProp || property instanceof MulBasedataProp ? initialValue(property, owner) : null;
        }
        if (property instanceof BasedataProp) {
            return value instanceof DynamicObject ? value : refKey(property, value);
        }
        if (property instanceof DecimalProp) {
            return toDecimal(value);
        }
        if (property instanceof IntegerProp) {
            return (int) toLong(value);
        }
        if (property instanceof LongProp || property instanceof BigIntProp) {
            return toLong(value);
        }
        if (property instanceof BooleanProp) {
            return toBoolean(value);
        }
        if (property instanceof DateTimeProp || property instanceof TimeProp) {
            return toDate(value);
        }
        if ((property instanceof TextProp || property instanceof ComboProp) && !(value instanceof ILocaleString)) {
            return value instanceof String ? value : String.valueOf(value);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(owner);
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(owner);
            }
        }
        return value;
    }

    /** The value as it is kept in a table column. */
    public static Object toDb(IDataEntityProperty property, Object value) {
        if (property instanceof BasedataProp) {
            return refKey(property, value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return idOf(value);
        }
        return value;
    }

    /** The value of a table column as the property holds it. */
    public static Object fromDb(IDataEntityProperty property, Object value) {
        if (value instanceof Clob) {
            try {
                Clob clob = (Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (property == null) {
            return value instanceof java.sql.Timestamp || value instanceof java.sql.Date ? new Date(((Date) value).getTime()) : value;
        }
        if (property instanceof BasedataProp) {
            return value == null ? null : refKey(property, value);
        }
        return assign(property, value, null);
    }

    /** Whether a base data property refers to an entity keyed by text (schema "pk": "text"). */
    public static boolean textKeyed(IDataEntityProperty property) {
        return property instanceof BasedataProp && !(property instanceof MulBasedataProp)
                && Schemas.getReferenced(((BasedataProp) property).getBaseEntityId()).getPrimaryKey() instanceof TextProp;
    }

    /** The key a base data value refers to: its text for an entity keyed by text, else its long id. */
    public static Object refKey(IDataEntityProperty property, Object value) {
        if (textKeyed(property)) {
            Object key = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            return key == null ? "" : key.toString();
        }
        return idOf(value);
    }

    /** Whether a base data key refers to nothing: id 0, or empty text for an entity keyed by text. */
    public static boolean isEmptyKey(Object key) {
        return Long.valueOf(0L).equals(key) || "".equals(key);
    }

    public static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return toLong(value);
    }

    public static String toStr(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return idOf(value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            String text = value.toString().trim();
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        return new BigDecimal(toLong(value));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Date)) {
            return (Date) value;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"};
        for (String pattern : patterns) {
            if (text.length() == pattern.length()) {
                try {
                    return new SimpleDateFormat(pattern).parse(text);
                } catch (ParseException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** Compares two values as a filter does; null when they can't be compared. */
    public static Integer compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = asDecimal(a);
            BigDecimal y = asDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return Long.compare(toDate(a).getTime(), toDate(b).getTime());
            } catch (RuntimeException e) {
                return null;
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return new BigDecimal(idOf(value));
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal asDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
