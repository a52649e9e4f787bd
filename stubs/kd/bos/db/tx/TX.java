package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/** Stand-in for the host platform: real JDBC transactions per thread; inside one, every DB call uses its connection. */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static boolean inTX() {
        return current() != null;
    }

    /** Opens a new transaction on a connection of its own, whatever the caller is in. */
    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.open();
            connection.setAutoCommit(false);
            return push(new TXHandle(connection));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the scope outside any transaction: each DB call commits by itself. */
    public static TXHandle notSupported() {
        return push(new TXHandle(null));
    }

    /** The connection of the thread's current transaction, or null outside one. */
    public static Connection current() {
        TXHandle top = SCOPES.get().peek();
        return top == null ? null : top.connection;
    }

    private static TXHandle push(TXHandle handle) {
        SCOPES.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
