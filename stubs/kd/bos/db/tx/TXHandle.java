/*
 * Stand-in for the host platform's transaction handle (not part of this module): commits on close
 * unless markRollback was called, then rolls back.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final Connection con;
    private final Runnable onClose;
    private boolean rollback;

    TXHandle(Connection con, Runnable onClose) {
        this.con = con;
        this.onClose = onClose;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        onClose.run();
        try (Connection c = con) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
