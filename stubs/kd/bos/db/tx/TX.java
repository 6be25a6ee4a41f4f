/*
 * Stand-in for the host platform: transactions on the stand-in's databases. required() joins the
 * running transaction of the thread or starts one; requiresNew() always starts its own.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        Deque<TXHandle> scopes = SCOPES.get();
        TXHandle outer = scopes.peek();
        TXHandle handle = outer == null ? new TXHandle(null, true) : new TXHandle(outer, false);
        scopes.push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(SCOPES.get().peek(), true);
        SCOPES.get().push(handle);
        return handle;
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static boolean isInTX() {
        return !SCOPES.get().isEmpty();
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }

    /** The connection the running transaction holds for a route, opened by the given function; null outside one. */
    public static Connection currentConnection(String route, Function<String, Connection> opener) {
        TXHandle handle = SCOPES.get().peek();
        if (handle == null) {
            return null;
        }
        return handle.connections.computeIfAbsent(route, key -> {
            Connection connection = opener.apply(key);
            try {
                connection.setAutoCommit(false);
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
            return connection;
        });
    }
}
