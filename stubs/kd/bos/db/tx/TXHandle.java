package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform's transaction handle: close commits, unless markRollback was
 * called, and ends the transaction.
 */
public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final Runnable onClose;
    private boolean rollback;

    TXHandle(Connection connection, Runnable onClose) {
        this.connection = connection;
        this.onClose = onClose;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        } finally {
            onClose.run();
        }
    }
}
