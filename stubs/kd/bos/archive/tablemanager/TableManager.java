/* Stand-in for the host platform: looks up and changes table structure in a route's database. */
package kd.bos.archive.tablemanager;

import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.Store;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.IndexInfo;

public class TableManager {

    private static final TableManager INSTANCE = new TableManager();

    public static TableManager get() {
        return INSTANCE;
    }

    public boolean existTable(DBRoute route, String table) {
        return Store.run(route.getRouteKey(), connection -> {
            try (ResultSet rs = connection.getMetaData().getTables(null, null, table.toUpperCase(Locale.ROOT), new String[] {"TABLE"})) {
                return rs.next();
            }
        });
    }

    public List<Column> getColumns(DBRoute route, String table) {
        return MetaFactory.getMeta(route).queryColumns(route, table);
    }

    /** The columns of source that target lacks, compared by name. */
    public List<Column> findLackedColumn(List<Column> source, List<Column> target) {
        Set<String> names = target.stream().map(column -> column.getColumnName().toUpperCase(Locale.ROOT)).collect(Collectors.toSet());
        return source.stream().filter(column -> !names.contains(column.getColumnName().toUpperCase(Locale.ROOT))).collect(Collectors.toList());
    }

    public void addColumn(DBRoute route, String table, Column column) {
        DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN " + column.toDefinition());
    }

    public void addIndex(DBRoute route, String table, IndexInfo index) {
        DB.execute(route, index.createSql(table));
    }
}
