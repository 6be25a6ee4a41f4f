/* Stand-in for the host platform: a table's primary key, its name and columns. */
package kd.bos.xdb.tablemanager.meta;

import java.util.List;

public class PkInfo {

    private final String pkName;
    private final List<String> columns;

    public PkInfo(String pkName, List<String> columns) {
        this.pkName = pkName;
        this.columns = columns;
    }

    public String getPkName() { return pkName; }
    public List<String> getColumns() { return columns; }
}
