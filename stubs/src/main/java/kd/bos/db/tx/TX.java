/*
 * Stand-in for the platform's transaction scopes: real transactions on the thread's connections.
 * required joins the current transaction or opens one, requiresNew always opens its own,
 * notSupported runs its calls outside any transaction (auto-commit).
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TX {
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        Scope current = SCOPES.get().peek();
        if (current != null && current.transactional) {
            return new TXHandle(current, false);
        }
        return open(true);
    }

    public static TXHandle requiresNew() {
        return open(true);
    }

    public static TXHandle notSupported() {
        return open(false);
    }

    private static TXHandle open(boolean transactional) {
        Scope scope = new Scope(transactional);
        SCOPES.get().push(scope);
        return new TXHandle(scope, true);
    }

    /**
     * The transaction the thread's calls run in now, or null outside any.
     */
    public static Scope current() {
        Scope scope = SCOPES.get().peek();
        return scope != null && scope.transactional ? scope : null;
    }

    static void end(Scope scope) {
        SCOPES.get().remove(scope);
        for (Connection con : scope.connections.values()) {
            try {
                if (scope.rollback) {
                    con.rollback();
                } else {
                    con.commit();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            } finally {
                try {
                    con.close();
                } catch (SQLException ignored) {
                    // closing a finished connection
                }
            }
        }
    }

    /**
     * One transaction: a connection per route key, opened on first use.
     */
    public static final class Scope {
        final boolean transactional;
        final Map<String, Connection> connections = new LinkedHashMap<>();
        boolean rollback;

        Scope(boolean transactional) {
            this.transactional = transactional;
        }

        public Connection connection(String routeKey, java.util.function.Supplier<Connection> opener) throws SQLException {
            Connection con = connections.get(routeKey);
            if (con == null) {
                con = opener.get();
                con.setAutoCommit(false);
                connections.put(routeKey, con);
            }
            return con;
        }
    }
}
