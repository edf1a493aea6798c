// Stand-in for the summer framework's transaction (cn.cerc.db.mysql.Transaction): the session's connection out of
// auto-commit until commit(); closing without commit() rolls back. Inside another transaction it leaves both to
// the outer one.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.SQLException;

import cn.cerc.db.core.IHandle;

public class Transaction implements AutoCloseable {
    private final Connection connection;
    private final boolean outer;
    private boolean committed;

    public Transaction(IHandle handle) {
        connection = handle.getSession().getConnection();
        try {
            outer = connection.getAutoCommit();
            if (outer)
                connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void commit() {
        try {
            if (outer)
                connection.commit();
            committed = true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (!outer)
            return;
        try {
            if (!committed)
                connection.rollback();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
