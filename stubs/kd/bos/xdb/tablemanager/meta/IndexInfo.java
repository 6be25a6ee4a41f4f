/* Stand-in for the host platform: a table index, its name, columns in order and uniqueness. */
package kd.bos.xdb.tablemanager.meta;

import java.util.List;

public class IndexInfo {

    private final String indexName;
    private final List<String> columns;
    private final boolean unique;

    public IndexInfo(String indexName, List<String> columns, boolean unique) {
        this.indexName = indexName;
        this.columns = columns;
        this.unique = unique;
    }

    public String getIndexName() { return indexName; }
    public List<String> getColumns() { return columns; }

    /** The statement that creates this index on a table. */
    public String createSql(String table) {
        return "CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + indexName + " ON " + table + " (" + String.join(",", columns) + ")";
    }
}
