package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform's transactions: each one has a connection of its own, bound to
 * the thread; nested ones stack, and the innermost is the current one.
 */
public class TX {

    private static final ThreadLocal<Deque<Connection>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static Connection current() {
        return STACK.get().peek();
    }

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.newConnection();
            connection.setAutoCommit(false);
            STACK.get().push(connection);
            return new TXHandle(connection, () -> STACK.get().remove(connection));
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
