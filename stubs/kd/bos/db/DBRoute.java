/* Stand-in for the host platform: names a database; each route key is one stand-in H2 database. */
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DBRoute && String.valueOf(routeKey).equalsIgnoreCase(((DBRoute) other).routeKey);
    }

    @Override
    public int hashCode() {
        return String.valueOf(routeKey).toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
