package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/** Stand-in for the host platform: one transaction scope; close commits unless it was marked for rollback. */
public class TXHandle implements AutoCloseable {
    final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (connection == null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
