/* Stand-in for the host platform: reads a table's structure and builds the DDL that copies it. */
package kd.bos.archive.tablemanager.meta;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public interface Imeta {

    List<Column> queryColumns(DBRoute route, String table);

    String createTableSql(String table, List<Column> columns);

    PkInfo queryPkInfo(DBRoute route, String table);

    String createPkIndexSql(String table, PkInfo pkInfo, String indexSuffix, String tableSuffix);

    List<CreateIndexSqlInfo> createIndexSql(DBRoute route, String table, String sourceTable, PkInfo pkInfo, String indexSuffix, String tableSuffix);

    String alterCommentSql(String table, Column column);

    List<IndexInfo> queryIndexInfos(DBRoute route, String table);
}
