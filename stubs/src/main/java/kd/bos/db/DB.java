/*
 * Stand-in for the platform's database access: every call goes to H2 in memory, in MSSQLServer
 * mode, one database per route key. The first time a route is opened, the schema resource
 * /platform-ddl.sql is run on it. A leading dialect marker is dropped, as H2 runs both the
 * platform dialect and the native SQL as they are.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class DB {
    private static final String DIALECT = "/*dialect*/";
    private static final Set<String> OPENED = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() * 1000L);

    private DB() {
    }

    private static Connection open(String routeKey) {
        try {
            Connection con = DriverManager.getConnection("jdbc:h2:mem:" + routeKey + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
            synchronized (OPENED) {
                if (!OPENED.contains(routeKey)) {
                    runDdl(con);
                    OPENED.add(routeKey);
                }
            }
            return con;
        } catch (SQLException | IOException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    private static void runDdl(Connection con) throws IOException, SQLException {
        String ddl;
        try (InputStream in = DB.class.getResourceAsStream("/platform-ddl.sql")) {
            ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = con.createStatement()) {
            for (String sql : ddl.split(";\\s*(\\r?\\n|$)")) {
                StringBuilder body = new StringBuilder();
                for (String line : sql.split("\\r?\\n")) {
                    if (!line.trim().startsWith("--")) {
                        body.append(line).append('\n');
                    }
                }
                if (!body.toString().trim().isEmpty()) {
                    st.execute(body.toString());
                }
            }
        }
    }

    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    private static <T> T run(DBRoute route, Work<T> work) {
        String key = route.getRouteKey();
        TX.Scope scope = TX.current();
        try {
            if (scope != null) {
                return work.run(scope.connection(key, () -> open(key)));
            }
            try (Connection con = open(key)) {
                return work.run(con);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    private static String plain(String sql) {
        String s = sql.trim();
        if (s.startsWith(DIALECT)) {
            s = s.substring(DIALECT.length()).trim();
        }
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(plain(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Character ? p.toString() : p);
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, con -> {
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return query(route, sb.getSql(), sb.getParams(), handler);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.getSql(), sb.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof Clob) {
                        v = rs.getString(i);
                    }
                    values.put(md.getColumnLabel(i).toUpperCase(), v);
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    public static long genGlobalLongId() {
        return ID.incrementAndGet();
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        return run(route, con -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = con.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME").toUpperCase());
                }
            }
            return names;
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return run(route, con -> {
            try (ResultSet rs = con.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
                return rs.next();
            }
        });
    }

    public static DBType getDBType(DBRoute route) {
        return run(route, con -> DBType.valueOf(con.getMetaData().getDatabaseProductName().toUpperCase()));
    }

    /**
     * The route keys this stand-in serves: the platform's three and every one opened so far.
     */
    public static List<String> getRouteKeys() {
        Set<String> keys = new LinkedHashSet<>();
        keys.add(DBRoute.meta.getRouteKey());
        keys.add(DBRoute.log.getRouteKey());
        keys.add(DBRoute.basedata.getRouteKey());
        synchronized (OPENED) {
            keys.addAll(OPENED);
        }
        return new ArrayList<>(keys);
    }

    public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean ignore) {
        // the stand-in keeps no connection count
    }
}
