/*
 * Stand-in for the host platform's database access (not part of this module): runs the given SQL
 * over JDBC on an embedded H2 database. The JDBC URL comes from the system property
 * "permlog.db.url" (default: a named in-memory database that lives as long as the JVM). Inside a
 * TX.requiresNew block the statements share that transaction's connection.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public class DB {

    public static final String URL_PROPERTY = "permlog.db.url";

    public static Connection getConnection() {
        try {
            return DriverManager.getConnection(System.getProperty(URL_PROPERTY, "jdbc:h2:mem:permlog;DB_CLOSE_DELAY=-1"));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    private static <T> T withConnection(Work<T> work) {
        Connection txCon = TX.current();
        try {
            if (txCon != null) {
                return work.run(txCon);
            }
            try (Connection con = getConnection()) {
                return work.run(con);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((Date) p).getTime());
            } else if (p instanceof LocalDateTime) {
                p = java.sql.Timestamp.valueOf((LocalDateTime) p);
            }
            ps.setObject(i + 1, p);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /**
     * The route argument is never read in this stub, so every statement goes to the one H2
     * database, whereas the platform's DB sends each statement to the database that the route
     * names.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::of);
    }
}
