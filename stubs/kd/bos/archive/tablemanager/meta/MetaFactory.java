/*
 * Stand-in for the host platform: the table-structure reader of a route's database. The stand-in's
 * databases are H2, read through JDBC metadata (columns with comments, primary key, indexes).
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.stub.Store;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class MetaFactory {

    private static final Imeta H2 = new H2Meta();

    public static Imeta getMeta(DBRoute route) {
        return H2;
    }

    private static final class H2Meta implements Imeta {

        @Override
        public List<Column> queryColumns(DBRoute route, String table) {
            return Store.run(route.getRouteKey(), connection -> {
                List<Column> columns = new ArrayList<>();
                try (ResultSet rs = connection.getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
                    while (rs.next()) {
                        columns.add(new Column(rs.getString("COLUMN_NAME"), sqlType(rs), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
                                rs.getString("COLUMN_DEF"), rs.getString("REMARKS") == null || rs.getString("REMARKS").isEmpty() ? null : rs.getString("REMARKS")));
                    }
                }
                return columns;
            });
        }

        private static String sqlType(ResultSet rs) throws java.sql.SQLException {
            String type = rs.getString("TYPE_NAME");
            int size = rs.getInt("COLUMN_SIZE");
            switch (type) {
                case "CHARACTER VARYING":
                    return size > 0 && size < 1_000_000 ? "VARCHAR(" + size + ")" : "VARCHAR";
                case "CHARACTER":
                    return "CHAR(" + size + ")";
                case "DECIMAL":
                case "NUMERIC":
                    return "DECIMAL(" + size + "," + rs.getInt("DECIMAL_DIGITS") + ")";
                default:
                    return type;
            }
        }

        @Override
        public String createTableSql(String table, List<Column> columns) {
            return "CREATE TABLE " + table + " (" + columns.stream().map(Column::toDefinition).collect(Collectors.joining(", ")) + ")";
        }

        @Override
        public PkInfo queryPkInfo(DBRoute route, String table) {
            return Store.run(route.getRouteKey(), connection -> {
                Map<Short, String> columns = new java.util.TreeMap<>();
                String name = null;
                try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, table.toUpperCase(Locale.ROOT))) {
                    while (rs.next()) {
                        name = rs.getString("PK_NAME");
                        columns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    }
                }
                return columns.isEmpty() ? null : new PkInfo(name, new ArrayList<>(columns.values()));
            });
        }

        @Override
        public String createPkIndexSql(String table, PkInfo pkInfo, String indexSuffix, String tableSuffix) {
            return "ALTER TABLE " + table + tableSuffix + " ADD CONSTRAINT PK_" + table + indexSuffix + " PRIMARY KEY (" + String.join(",", pkInfo.getColumns()) + ")";
        }

        @Override
        public List<CreateIndexSqlInfo> createIndexSql(DBRoute route, String table, String sourceTable, PkInfo pkInfo, String indexSuffix, String tableSuffix) {
            return queryIndexInfos(route, sourceTable).stream()
                    .map(index -> new CreateIndexSqlInfo(new IndexInfo(index.getIndexName() + indexSuffix, index.getColumns(), false).createSql(table + tableSuffix)))
                    .collect(Collectors.toList());
        }

        @Override
        public String alterCommentSql(String table, Column column) {
            return "COMMENT ON COLUMN " + table + "." + column.getColumnName() + " IS '" + column.getColumnComment().replace("'", "''") + "'";
        }

        /** The indexes of a table, leaving out the one behind its primary key. */
        @Override
        public List<IndexInfo> queryIndexInfos(DBRoute route, String table) {
            return Store.run(route.getRouteKey(), connection -> {
                Map<String, List<String>> columns = new LinkedHashMap<>();
                Map<String, Boolean> unique = new LinkedHashMap<>();
                try (ResultSet rs = connection.getMetaData().getIndexInfo(null, null, table.toUpperCase(Locale.ROOT), false, false)) {
                    while (rs.next()) {
                        String name = rs.getString("INDEX_NAME");
                        if (name == null || name.startsWith("PRIMARY_KEY")) {
                            continue;
                        }
                        columns.computeIfAbsent(name, key -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
                        unique.put(name, !rs.getBoolean("NON_UNIQUE"));
                    }
                }
                List<IndexInfo> indexes = new ArrayList<>();
                columns.forEach((name, cols) -> indexes.add(new IndexInfo(name, cols, unique.get(name))));
                return indexes;
            });
        }
    }
}
