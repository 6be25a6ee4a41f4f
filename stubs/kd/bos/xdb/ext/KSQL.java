/* Stand-in for the host platform: turns the platform's SQL dialect into the database's; the stand-in's database takes it as written. */
package kd.bos.xdb.ext;

public class KSQL {

    public static String dialect(String sql) {
        return sql;
    }
}
