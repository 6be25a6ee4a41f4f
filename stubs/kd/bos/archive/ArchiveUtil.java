/* Stand-in for the host platform: wraps archive DDL for the sharding layer; the stand-in's database runs it as written. */
package kd.bos.archive;

public class ArchiveUtil {

    public static String wrapSQL(String sql, boolean noSharding, boolean ddl) {
        return sql;
    }
}
