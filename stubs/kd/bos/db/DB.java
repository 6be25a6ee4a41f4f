/* Stand-in for the host platform: plain SQL on the stand-in's databases, and id generation. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public final class DB {
    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Store.run(route.getRouteKey(), connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                Store.bind(statement, params);
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = Values.fromDb(null, rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return (DataSet) new ListDataSet(new RowMeta(names), rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.run(route.getRouteKey(), connection -> Store.update(connection, sql, params));
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.run(route.getRouteKey(), connection -> Store.update(connection, sql, params));
    }

    public static long genLongId(String name) {
        return Store.newId();
    }

    public static long[] genLongIds(String name, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    /** The stand-in's tables are never sharded, so a table is its own snapshot table. */
    public static String getOriginalsnapTableNameIfShardingTable(String table) {
        return table;
    }
}
