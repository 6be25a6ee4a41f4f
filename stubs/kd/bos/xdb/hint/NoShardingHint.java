/* Stand-in for the host platform: marks SQL to run on the unsharded table; the stand-in's tables are never sharded. */
package kd.bos.xdb.hint;

public class NoShardingHint {

    public static String genNoShardingSQL(String sql) {
        return sql;
    }
}
