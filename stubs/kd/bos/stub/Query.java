/*
 * Stand-in for the host platform's ORM queries: loads an entity's stored objects, evaluates QFilters on
 * them, and projects select lists of dotted paths ("employee.number", "entry.field as f") into rows
 * keyed by the path or alias as written. A path into an entry makes one row per entry row.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+(?:as\\s+)?([\\w]+)$");

    private Query() {
    }

    /** The rows of a query: column names as written and one value array per row. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();

        public DynamicObjectCollection toCollection() {
            DynamicObjectType type = new DynamicObjectType("queryresult");
            for (int i = 0; i < names.size(); i++) {
                type.registerProperty(new DynamicProperty(names.get(i), types.get(i), null));
            }
            DynamicObjectCollection collection = new DynamicObjectCollection(type, null);
            for (Object[] row : rows) {
                DynamicObject object = new DynamicObject(type);
                for (int i = 0; i < row.length; i++) {
                    object.set(i, row[i]);
                }
                collection.add(object);
            }
            return collection;
        }

        public DataSet toDataSet() {
            return new ListDataSet(new RowMeta(names.toArray(new String[0])), rows);
        }
    }

    /** Whole objects of the entity that pass the filters, ordered and paged. */
    public static List<DynamicObject> objects(MainEntityType type, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject object : Store.load(type, null)) {
            Map<String, DynamicObject> none = new HashMap<>();
            if (passes(object, none, filters)) {
                matched.add(object);
            }
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (int i = 0; i < matched.size(); i++) {
            contexts.add(new HashMap<>());
        }
        sort(matched, contexts, orderBy);
        return page(matched, start, limit);
    }

    public static Result query(MainEntityType type, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        List<String[]> columns = parseSelect(type, selectFields);
        Set<String> paths = new LinkedHashSet<>();
        for (String[] column : columns) {
            paths.add(column[0]);
        }
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.properties());
            }
        }
        for (String[] order : parseOrder(orderBy)) {
            paths.add(order[0]);
        }
        List<String> entries = entryPaths(type, paths);
        List<DynamicObject> owners = new ArrayList<>();
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject object : Store.load(type, null)) {
            for (Map<String, DynamicObject> context : expand(object, entries)) {
                if (passes(object, context, filters)) {
                    owners.add(object);
                    contexts.add(context);
                }
            }
        }
        List<Integer> order = sort(owners, contexts, orderBy);
        Result result = new Result();
        for (String[] column : columns) {
            result.names.add(column[1]);
            result.types.add(propertyType(type, column[0]));
        }
        for (Integer index : page(order, start, limit)) {
            Object[] row = new Object[columns.size()];
            for (int c = 0; c < columns.size(); c++) {
                Object value = resolve(owners.get(index), contexts.get(index), columns.get(c)[0]);
                if (value instanceof Collection) {
                    Collection<?> many = (Collection<?>) value;
                    value = many.isEmpty() ? null : many.iterator().next();
                }
                row[c] = value;
            }
            result.rows.add(row);
        }
        return result;
    }

    private static <T> List<T> page(List<T> items, int start, int limit) {
        int from = Math.max(0, Math.min(start, items.size()));
        int to = limit <= 0 ? items.size() : Math.min(items.size(), from + limit);
        return new ArrayList<>(items.subList(from, to));
    }

    private static boolean passes(DynamicObject object, Map<String, DynamicObject> context, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(path -> resolve(object, context, path))) {
                return false;
            }
        }
        return true;
    }

    /** Sorts owners and contexts together by the order-by text; returns the sorted positions. */
    private static List<Integer> sort(List<DynamicObject> owners, List<Map<String, DynamicObject>> contexts, String orderBy) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < owners.size(); i++) {
            order.add(i);
        }
        List<String[]> keys = parseOrder(orderBy);
        if (!keys.isEmpty()) {
            Comparator<Integer> comparator = (a, b) -> {
                for (String[] key : keys) {
                    Object x = single(resolve(owners.get(a), contexts.get(a), key[0]));
                    Object y = single(resolve(owners.get(b), contexts.get(b), key[0]));
                    int result = x == null ? (y == null ? 0 : -1) : y == null ? 1 : nonNull(Values.compare(x, y));
                    if (result != 0) {
                        return "desc".equals(key[1]) ? -result : result;
                    }
                }
                return 0;
            };
            order.sort(comparator);
            List<DynamicObject> sortedOwners = new ArrayList<>();
            List<Map<String, DynamicObject>> sortedContexts = new ArrayList<>();
            for (Integer index : order) {
                sortedOwners.add(owners.get(index));
                sortedContexts.add(contexts.get(index));
            }
            owners.clear();
            owners.addAll(sortedOwners);
            contexts.clear();
            contexts.addAll(sortedContexts);
            order.clear();
            for (int i = 0; i < owners.size(); i++) {
                order.add(i);
            }
        }
        return order;
    }

    private static int nonNull(Integer value) {
        return value == null ? 0 : value;
    }

    private static Object single(Object value) {
        if (value instanceof Collection) {
            Collection<?> many = (Collection<?>) value;
            return many.isEmpty() ? null : many.iterator().next();
        }
        return value;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> keys = new ArrayList<>();
        if (orderBy == null) {
            return keys;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                keys.add(new String[] {words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
        }
        return keys;
    }

    /** Select items as {path, name}; an empty list selects the id. */
    public static List<String[]> parseSelect(MainEntityType type, String selectFields) {
        List<String[]> columns = new ArrayList<>();
        String text = selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields;
        for (String part : text.split(",")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            if ("*".equals(item)) {
                for (IDataEntityProperty property : type.getProperties()) {
                    if (!(property instanceof EntryProp) && !(property instanceof MulBasedataProp)) {
                        columns.add(new String[] {property.getName(), property.getName()});
                    }
                }
                continue;
            }
            Matcher matcher = ALIAS.matcher(item);
            columns.add(matcher.matches() ? new String[] {matcher.group(1).trim(), matcher.group(2)} : new String[] {item, item});
        }
        return columns;
    }

    private static Class<?> propertyType(MainEntityType type, String path) {
        DynamicObjectType current = type;
        IDataEntityProperty property = null;
        for (String segment : path.split("\\.")) {
            if (current == null) {
                return Object.class;
            }
            property = current.getProperty(segment);
            if (property instanceof EntryProp) {
                current = ((EntryProp) property).getItemType();
            } else if (property instanceof BasedataProp) {
                current = Schemas.getReferenced(((BasedataProp) property).getBaseEntityId());
            } else {
                current = null;
            }
        }
        if (property instanceof BasedataProp || property == null) {
            return property == null ? Object.class : Long.class;
        }
        return property.getPropertyType();
    }

    /** The entry paths ("entry", "entry.subentry") that the given paths reach into, parents first. */
    private static List<String> entryPaths(MainEntityType type, Collection<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObjectType current = type;
            String prefix = "";
            for (String segment : path == null ? new String[0] : path.split("\\.")) {
                IDataEntityProperty property = current.getProperty(segment);
                if (!(property instanceof EntryProp)) {
                    break;
                }
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                entries.add(prefix);
                current = ((EntryProp) property).getItemType();
            }
        }
        List<String> ordered = new ArrayList<>(entries);
        ordered.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        return ordered;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject object, List<String> entries) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new LinkedHashMap<>());
        for (String entry : entries) {
            int dot = entry.lastIndexOf('.');
            String parentPath = dot < 0 ? null : entry.substring(0, dot);
            String key = entry.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                DynamicObject parent = parentPath == null ? object : context.get(parentPath);
                DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(key);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> copy = new LinkedHashMap<>(context);
                    copy.put(entry, null);
                    next.add(copy);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> copy = new LinkedHashMap<>(context);
                        copy.put(entry, row);
                        next.add(copy);
                    }
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** A path's value from an object; entries not bound in the context give a list of values. */
    public static Object resolve(DynamicObject object, Map<String, DynamicObject> context, String path) {
        return resolve(object, path.split("\\."), 0, "", context);
    }

    private static Object resolve(Object current, String[] segments, int index, String prefix, Map<String, DynamicObject> context) {
        if (current instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object one : (Collection<?>) current) {
                Object value = resolve(one, segments, index, prefix, context);
                if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else if (value != null) {
                    values.add(value);
                }
            }
            return values;
        }
        if (index == segments.length) {
            return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
        }
        if (!(current instanceof DynamicObject)) {
            return null;
        }
        DynamicObject object = (DynamicObject) current;
        String segment = segments[index];
        IDataEntityProperty property = object.getDynamicObjectType().getProperty(segment);
        if (property == null) {
            if (index == 0 && segments.length > 1 && segment.equals(object.getDynamicObjectType().getName())) {
                return resolve(object, segments, 1, prefix, context);
            }
            return index + 1 == segments.length ? object.get(segment) : null;
        }
        String path = prefix.isEmpty() ? segment : prefix + "." + segment;
        if (property instanceof EntryProp) {
            if (context.containsKey(path)) {
                return resolve(context.get(path), segments, index + 1, path, context);
            }
            return resolve(new ArrayList<>(object.getDynamicObjectCollection(property)), segments, index + 1, path, context);
        }
        if (property instanceof MulBasedataProp) {
            List<Object> referenced = new ArrayList<>();
            for (DynamicObject row : object.getDynamicObjectCollection(property)) {
                Object value = index + 1 == segments.length ? (Object) Values.idOf(row.get("fbasedataid_id")) : row.get("fbasedataid");
                if (value != null) {
                    referenced.add(value);
                }
            }
            return resolve(referenced, segments, index + 1, path, context);
        }
        if (property instanceof BasedataProp && index + 1 == segments.length) {
            Object id = object.get(segment + "_id");
            return Values.isEmptyKey(id) ? null : id;
        }
        return resolve(object.get(property), segments, index + 1, path, context);
    }
}
