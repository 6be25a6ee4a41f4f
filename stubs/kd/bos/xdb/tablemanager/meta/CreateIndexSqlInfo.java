/* Stand-in for the host platform: one CREATE INDEX statement built for a target table. */
package kd.bos.xdb.tablemanager.meta;

public class CreateIndexSqlInfo {

    private final String createIndexSql;

    public CreateIndexSqlInfo(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }

    public String getCreateIndexSql() { return createIndexSql; }
}
