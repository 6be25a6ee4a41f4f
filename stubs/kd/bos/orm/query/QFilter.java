/*
 * Stand-in for the host platform: a filter "property operator value", joined with others by and/or
 * (evaluated left to right). The stand-in's query engine evaluates it on stored objects; it
 * serializes to text and back through Java serialization in Base64.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** Parses "a = ?" comparisons joined by "and"/"or", taking the values in order. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("(?i)\\s+(and|or)\\s+");
        java.util.regex.Matcher joins = Pattern.compile("(?i)\\s+(and|or)\\s+").matcher(expression.trim());
        QFilter result = null;
        int param = 0;
        for (String part : parts) {
            java.util.regex.Matcher m = Pattern.compile("(?i)^\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|not in|in|not like|like|is not null|is null)\\s*(.*)$").matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported filter expression: " + expression);
            }
            String rest = m.group(3).trim();
            Object value = null;
            if (rest.contains("?")) {
                value = params[param++];
            } else if (!rest.isEmpty()) {
                value = rest.replaceAll("^'(.*)'$", "$1");
            }
            QFilter filter = new QFilter(m.group(1), m.group(2), value);
            if (result == null) {
                result = filter;
            } else {
                joins.find();
                if ("or".equalsIgnoreCase(joins.group(1))) {
                    result.or(filter);
                } else {
                    result.and(filter);
                }
            }
        }
        return result;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        return (QFilter) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(this));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public List<QFilter> getNests(boolean withSelf) {
        List<QFilter> result = new ArrayList<>();
        if (withSelf) {
            result.add(this);
        }
        for (Object[] nest : nests) {
            result.add((QFilter) nest[1]);
        }
        return result;
    }

    public String toSerializedString() {
        return SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return (QFilter) SerializationUtils.deSerializeFromBase64(text);
    }

    /** Every property path that this filter and its nests read. */
    public List<String> properties() {
        List<String> result = new ArrayList<>();
        result.add(property);
        for (Object[] nest : nests) {
            result.addAll(((QFilter) nest[1]).properties());
        }
        return result;
    }

    /** Evaluates the filter; the resolver gives a property path's value, or a list of values when it crosses an entry. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.test(resolver) : result || other.test(resolver);
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        Object actual = isLiteral(property) ? property : resolver.apply(property);
        if (actual instanceof Collection && !(value instanceof Collection)) {
            Collection<?> many = (Collection<?>) actual;
            if (many.isEmpty()) {
                return matches(null);
            }
            for (Object one : many) {
                if (matches(one)) {
                    return true;
                }
            }
            return false;
        }
        return matches(actual);
    }

    private static boolean isLiteral(String property) {
        return property != null && property.matches("-?\\d+(\\.\\d+)?");
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case QCP.is_null:
                return actual == null || actual instanceof String && ((String) actual).trim().isEmpty();
            case QCP.is_notnull:
                return !(actual == null || actual instanceof String && ((String) actual).trim().isEmpty());
            case QCP.in:
                return contains(actual);
            case QCP.not_in:
                return actual != null && !contains(actual);
            case QCP.like:
            case QCP.ftlike:
                return like(actual);
            case QCP.not_like:
                return actual != null && !like(actual);
            default:
                Integer order = Values.compare(actual, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "=":
                        return order == 0;
                    case "!=":
                    case "<>":
                        return order != 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("Unsupported compare operator: " + cp);
                }
        }
    }

    private boolean contains(Object actual) {
        for (Object candidate : values(value)) {
            Integer order = Values.compare(actual, candidate);
            if (order != null && order == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        String pattern = QCP.ftlike.equals(cp) && value.toString().indexOf('%') < 0 ? ".*" + regex + ".*" : regex.toString();
        return Pattern.compile(pattern, Pattern.DOTALL).matcher(Values.toStr(actual)).matches();
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(Array.get(value, i));
            }
            return result;
        }
        return Arrays.asList(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp);
        if (value != null) {
            text.append(' ').append(value instanceof String ? "'" + value + "'" : values(value).size() > 1 || value instanceof Collection ? values(value) : value);
        }
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.append(')').toString();
    }
}
