/*
 * Stand-in for the host platform's storage: one in-process H2 database per DB route. Each entity has
 * a table t_<entity number> (primary key fid, a field as f<key>, a base data field as f<key>id), each
 * split table, entry and multi-select base data field a table of its own, so that SQL written against
 * the tables sees what the ORM saved and the other way round.
 */
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

/**
 * Keeps one table set per lower-cased route, with "swc" for a null or empty route, and creates
 * missing tables and columns on first use of a route or type. Every read and write goes through
 * run, which uses the connection TX.currentConnection returns when that is not null and otherwise
 * opens and closes one of its own. Save gives a zero or empty key a value from a shared counter,
 * then writes each table's row with MERGE on its key. Before child rows are written again, all
 * existing ones are deleted and seq is renumbered from 1. Load reads main rows, then split-table
 * columns, then child rows, which it attaches to their owners.
 */
public final class Store {
    private static final AtomicLong IDS = new AtomicLong(100_000_000_000L);
    private static final Set<String> READY_ROUTES = ConcurrentHashMap.newKeySet();
    private static final Set<String> READY_TYPES = ConcurrentHashMap.newKeySet();

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** A SQL step that runs on a connection. */
    public interface SqlWork<T> {
        T run(Connection connection) throws Exception;
    }

    /** Runs on the running transaction's connection of the route, or on a connection of its own. */
    public static <T> T run(String route, SqlWork<T> work) {
        String key = route == null || route.isEmpty() ? "swc" : route.toLowerCase();
        prepareRoute(key);
        Connection shared = TX.currentConnection(key, Store::open);
        try {
            if (shared != null) {
                return work.run(shared);
            }
            try (Connection own = open(key)) {
                return work.run(own);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection open(String route) {
        try {
            return DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=20000", "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void prepareRoute(String route) {
        if (!READY_ROUTES.add(route)) {
            return;
        }
        for (String number : Schemas.allNumbers()) {
            MainEntityType type = Schemas.get(number);
            if (route.equalsIgnoreCase(type.getDBRouteKey())) {
                ensureTables(type);
            }
        }
    }

    /** Creates the tables and columns of an entity that don't exist yet. */
    public static synchronized void ensureTables(MainEntityType type) {
        if (READY_TYPES.contains(type.getName())) {
            return;
        }
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        collectTables(type, type.getAlias(), "fid", null, tables);
        run(type.getDBRouteKey(), connection -> {
            for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                Map<String, String> columns = table.getValue();
                String pk = columns.keySet().iterator().next();
                execute(connection, "CREATE TABLE IF NOT EXISTS " + table.getKey() + " (" + pk + " " + columns.get(pk) + " PRIMARY KEY)");
                for (Map.Entry<String, String> column : columns.entrySet()) {
                    if (!column.getKey().equals(pk)) {
                        execute(connection, "ALTER TABLE " + table.getKey() + " ADD COLUMN IF NOT EXISTS " + column.getKey() + " " + column.getValue());
                    }
                }
            }
            return null;
        });
        READY_TYPES.add(type.getName());
    }

    private static void collectTables(DynamicObjectType type, String table, String pk, String parentColumn,
                                      Map<String, Map<String, String>> tables) {
        Map<String, String> own = tables.computeIfAbsent(table, key -> new LinkedHashMap<>());
        own.put(pk, type.getPrimaryKey() instanceof TextProp ? "VARCHAR" : "BIGINT");
        if (parentColumn != null) {
            own.put(parentColumn, "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collectTables(((EntryProp) property).getItemType(), ((EntryProp) property).getItemType().getAlias(), "fentryid", "fid", tables);
            } else if (property instanceof MulBasedataProp) {
                collectTables(((MulBasedataProp) property).getDynamicCollectionItemPropertyType(),
                        ((MulBasedataProp) property).getDynamicCollectionItemPropertyType().getAlias(), "fpkid", "fid", tables);
            } else if (!isKey(type, property)) {
                String target = tableOf(type, property);
                Map<String, String> columns = tables.computeIfAbsent(target, key -> new LinkedHashMap<>());
                if (columns.isEmpty()) {
                    columns.put("fid", "BIGINT");
                }
                columns.put(property.getAlias(), sqlType(property));
            }
        }
    }

    private static boolean isKey(DynamicObjectType type, IDataEntityProperty property) {
        return property == type.getPrimaryKey() || property == type.getProperty("pkid") && "fpkid".equals(property.getAlias());
    }

    private static String tableOf(DynamicObjectType type, IDataEntityProperty property) {
        String split = property instanceof DynamicProperty ? ((DynamicProperty) property).getTableName() : null;
        return split != null ? split : type.getAlias();
    }

    private static String sqlType(IDataEntityProperty property) {
        if (property instanceof DecimalProp) {
            return "DECIMAL(" + ((DecimalProp) property).getPrecision() + "," + ((DecimalProp) property).getScale() + ") DEFAULT 0";
        }
        if (property instanceof IntegerProp) {
            return "INT DEFAULT 0";
        }
        if (Values.textKeyed(property)) {
            return "VARCHAR DEFAULT ''";
        }
        if (property instanceof LongProp || property instanceof BigIntProp || property instanceof BasedataProp) {
            return "BIGINT DEFAULT 0";
        }
        if (property instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (property instanceof DateTimeProp || property instanceof TimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.execute();
        }
    }

    // ------------------------------------------------------------------ save

    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject object = objects[i];
            MainEntityType type = (MainEntityType) object.getDataEntityType();
            ensureTables(type);
            run(type.getDBRouteKey(), connection -> {
                writeRow(connection, object, "fid", null);
                return null;
            });
            object.getDataEntityState().setFromDatabase(true);
            pks[i] = object.getPkValue();
        }
        return pks;
    }

    private static void writeRow(Connection connection, DynamicObject object, String pk, Object parentId) throws SQLException {
        DynamicObjectType type = object.getDynamicObjectType();
        IDataEntityProperty key = type.getPrimaryKey() != null ? type.getPrimaryKey() : type.getProperty("pkid");
        if (key instanceof TextProp ? object.getString(key.getName()).isEmpty() : Values.toLong(object.get(key)) == 0L) {
            object.set(key, newId());
        }
        Object id = object.get(key);
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        Map<String, Object> own = rows.computeIfAbsent(type.getAlias(), t -> new LinkedHashMap<>());
        own.put(pk, id);
        if (parentId != null) {
            own.put("fid", parentId);
        }
        List<IDataEntityProperty> children = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                children.add(property);
            } else if (property != key) {
                Map<String, Object> row = rows.computeIfAbsent(tableOf(type, property), t -> {
                    Map<String, Object> split = new LinkedHashMap<>();
                    split.put("fid", id);
                    return split;
                });
                Object value = property instanceof BasedataProp ? object.get(property.getName() + "_id") : object.get(property);
                row.put(property.getAlias(), Values.toDb(property, value));
            }
        }
        for (Map.Entry<String, Map<String, Object>> row : rows.entrySet()) {
            String keyColumn = row.getKey().equals(type.getAlias()) ? pk : "fid";
            StringBuilder sql = new StringBuilder("MERGE INTO ").append(row.getKey()).append(" (");
            sql.append(String.join(",", row.getValue().keySet())).append(") KEY(").append(keyColumn).append(") VALUES (");
            for (int i = 0; i < row.getValue().size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            update(connection, sql.append(')').toString(), row.getValue().values().toArray());
        }
        for (IDataEntityProperty child : children) {
            DynamicObjectType childType = child instanceof EntryProp ? ((EntryProp) child).getItemType()
                    : ((MulBasedataProp) child).getDynamicCollectionItemPropertyType();
            String childKey = child instanceof EntryProp ? "fentryid" : "fpkid";
            deleteChildren(connection, childType, childKey, java.util.Collections.singletonList(id));
            DynamicObjectCollection collection = (DynamicObjectCollection) object.get(child);
            int seq = 1;
            for (DynamicObject row : collection) {
                if (row.getDynamicObjectType().getProperty("seq") != null) {
                    row.set("seq", seq++);
                }
                writeRow(connection, row, childKey, id);
            }
        }
    }

    private static void deleteChildren(Connection connection, DynamicObjectType type, String key, Collection<?> parentIds) throws SQLException {
        if (parentIds.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        String in = placeholders(parentIds.size());
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + key + " FROM " + type.getAlias() + " WHERE fid IN (" + in + ")")) {
            bind(statement, parentIds.toArray());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                deleteChildren(connection, ((EntryProp) property).getItemType(), "fentryid", ids);
            } else if (property instanceof MulBasedataProp) {
                deleteChildren(connection, ((MulBasedataProp) property).getDynamicCollectionItemPropertyType(), "fpkid", ids);
            }
        }
        update(connection, "DELETE FROM " + type.getAlias() + " WHERE fid IN (" + in + ")", parentIds.toArray());
        for (String split : splitTables(type)) {
            if (!ids.isEmpty()) {
                update(connection, "DELETE FROM " + split + " WHERE fid IN (" + placeholders(ids.size()) + ")", ids.toArray());
            }
        }
    }

    private static List<String> splitTables(DynamicObjectType type) {
        List<String> tables = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String table = tableOf(type, property);
            if (!(property instanceof EntryProp) && !(property instanceof MulBasedataProp) && !table.equals(type.getAlias()) && !tables.contains(table)) {
                tables.add(table);
            }
        }
        return tables;
    }

    // ------------------------------------------------------------------ delete

    public static int delete(MainEntityType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        ensureTables(type);
        return run(type.getDBRouteKey(), connection -> {
            List<Object> keys = new ArrayList<>(ids);
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp) {
                    deleteChildren(connection, ((EntryProp) property).getItemType(), "fentryid", keys);
                } else if (property instanceof MulBasedataProp) {
                    deleteChildren(connection, ((MulBasedataProp) property).getDynamicCollectionItemPropertyType(), "fpkid", keys);
                }
            }
            for (String split : splitTables(type)) {
                update(connection, "DELETE FROM " + split + " WHERE fid IN (" + placeholders(keys.size()) + ")", keys.toArray());
            }
            return update(connection, "DELETE FROM " + type.getAlias() + " WHERE fid IN (" + placeholders(keys.size()) + ")", keys.toArray());
        });
    }

    // ------------------------------------------------------------------ load

    /** Loads whole objects: all rows of the entity when ids is null, else those with the given ids. */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> ids) {
        ensureTables(type);
        if (ids != null && ids.isEmpty()) {
            return new ArrayList<>();
        }
        return run(type.getDBRouteKey(), connection -> {
            List<Object> keys = ids == null ? null : new ArrayList<>(ids);
            List<DynamicObject> objects = readRows(connection, type, "fid", keys == null ? null : "fid", keys);
            for (DynamicObject object : objects) {
                object.getDataEntityState().setFromDatabase(true);
            }
            return objects;
        });
    }

    public static DynamicObject loadReference(String entity, Object id) {
        List<DynamicObject> found = load(Schemas.getReferenced(entity), java.util.Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<DynamicObject> readRows(Connection connection, DynamicObjectType type, String pk, String whereColumn,
                                                List<Object> keys) throws SQLException {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        String where = whereColumn == null ? "" : " WHERE " + whereColumn + " IN (" + placeholders(keys.size()) + ")";
        String order = "fentryid".equals(pk) ? " ORDER BY fseq, fentryid" : " ORDER BY " + pk;
        Map<String, List<IDataEntityProperty>> byColumn = columnsOf(type, type.getAlias());
        Map<Object, Object> parents = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + type.getAlias() + where + order)) {
            if (keys != null) {
                bind(statement, keys.toArray());
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    DynamicObject object = new DynamicObject(type);
                    setColumns(object, byColumn, rs);
                    Object id = object.get(type.getPrimaryKey() != null ? type.getPrimaryKey() : type.getProperty("pkid"));
                    objects.put(id, object);
                    if (!"fid".equals(pk)) {
                        parents.put(id, rs.getLong("fid"));
                    }
                }
            }
        }
        if (objects.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> ids = new ArrayList<>(objects.keySet());
        for (String split : splitTables(type)) {
            readSplit(connection, type, split, objects, ids);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            boolean entry = property instanceof EntryProp;
            if (!entry && !(property instanceof MulBasedataProp)) {
                continue;
            }
            DynamicObjectType childType = entry ? ((EntryProp) property).getItemType()
                    : ((MulBasedataProp) property).getDynamicCollectionItemPropertyType();
            List<DynamicObject> children = readRows(connection, childType, entry ? "fentryid" : "fpkid", "fid", ids);
            for (DynamicObject child : children) {
                DynamicObject owner = objects.get(child.getParent());
                ((DynamicObjectCollection) owner.get(property)).add(child);
            }
        }
        if (!"fid".equals(pk)) {
            for (Map.Entry<Object, DynamicObject> object : objects.entrySet()) {
                object.getValue().setParent(parents.get(object.getKey()));
            }
        }
        return new ArrayList<>(objects.values());
    }

    private static void readSplit(Connection connection, DynamicObjectType type, String table, Map<Object, DynamicObject> objects,
                                  List<Object> ids) throws SQLException {
        Map<String, List<IDataEntityProperty>> byColumn = columnsOf(type, table);
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table + " WHERE fid IN (" + placeholders(ids.size()) + ")")) {
            bind(statement, ids.toArray());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    DynamicObject object = objects.get(rs.getLong("fid"));
                    if (object != null) {
                        setColumns(object, byColumn, rs);
                    }
                }
            }
        }
    }

    /** The plain properties stored in the table, by column: every property that the schema maps to a column. */
    private static Map<String, List<IDataEntityProperty>> columnsOf(DynamicObjectType type, String table) {
        Map<String, List<IDataEntityProperty>> byColumn = new HashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp) && !(property instanceof MulBasedataProp) && table.equals(tableOf(type, property))) {
                byColumn.computeIfAbsent(property.getAlias().toUpperCase(), column -> new ArrayList<>()).add(property);
            }
        }
        return byColumn;
    }

    private static void setColumns(DynamicObject object, Map<String, List<IDataEntityProperty>> byColumn, ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        for (int c = 1; c <= meta.getColumnCount(); c++) {
            for (IDataEntityProperty property : byColumn.getOrDefault(meta.getColumnLabel(c).toUpperCase(), java.util.Collections.<IDataEntityProperty>emptyList())) {
                object.set(property, Values.fromDb(property, rs.getObject(c)));
            }
        }
    }

    // ------------------------------------------------------------------ plain SQL

    public static int update(Connection connection, String sql, Object[] params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        }
    }

    public static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, Values.toDb(null, params[i]));
        }
    }

    public static String placeholders(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(i == 0 ? "?" : ",?");
        }
        return text.toString();
    }
}
