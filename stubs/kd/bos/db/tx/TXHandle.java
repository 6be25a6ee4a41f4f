/* Stand-in for the host platform: one transaction scope; closing it commits, or rolls back when marked. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TXHandle implements AutoCloseable {
    final boolean owner;
    final TXHandle outer;
    final Map<String, Connection> connections;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer, boolean owner) {
        this.outer = outer;
        this.owner = owner;
        this.connections = owner ? new LinkedHashMap<>() : outer.connections;
    }

    public void markRollback() {
        rollback = true;
        if (!owner && outer != null) {
            outer.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!owner) {
            return;
        }
        RuntimeException failure = null;
        for (Connection connection : connections.values()) {
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            } catch (SQLException e) {
                failure = new IllegalStateException(e);
            }
        }
        connections.clear();
        if (failure != null) {
            throw failure;
        }
    }

    /** Commits the work done so far in this transaction's connections. */
    public void commit() {
        if (!owner || rollback) {
            return;
        }
        for (Connection connection : connections.values()) {
            try {
                connection.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
