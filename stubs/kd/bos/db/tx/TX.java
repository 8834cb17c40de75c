/*
 * Stand-in for the host platform's transaction scope (not part of this module): requiresNew opens
 * a JDBC transaction on a new connection that DB uses on this thread until the handle closes.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<Connection>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static Connection current() {
        return OPEN.get().peek();
    }

    public static TXHandle requiresNew() {
        Connection con = DB.getConnection();
        try {
            con.setAutoCommit(false);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        OPEN.get().push(con);
        return new TXHandle(con, () -> OPEN.get().remove(con));
    }
}
