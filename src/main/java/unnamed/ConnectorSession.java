package unnamed;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.function.Consumer;

/**
 * A JDBC connection to a database of one DBMS, in manual-commit mode. Closing it rolls back what
 * was not committed and hands the connection to the release action, or closes it when there is none.
 */
public class ConnectorSession implements AutoCloseable {
    private final String dbId;
    private final Connection connection;
    private final Consumer<Connection> release;

    public ConnectorSession(String dbId, Connection connection) throws SQLException {
        this(dbId, connection, null);
    }

    public ConnectorSession(String dbId, Connection connection, Consumer<Connection> release) throws SQLException {
        this.dbId = dbId;
        this.connection = connection;
        this.release = release;
        connection.setAutoCommit(false);
    }

    public String dbId() { return dbId; }

    public Connection getConnection() { return connection; }

    /**
     * Runs one statement that returns no rows. A refused statement is rolled back to a savepoint
     * set before it, so the transaction goes on (PostgreSQL aborts it at an error otherwise).
     */
    public void execute(String sql) throws SQLException {
        Savepoint savepoint = connection.setSavepoint();
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            if (savepoint != null) rollbackTo(savepoint, e);
            throw e;
        }
    }

    private void rollbackTo(Savepoint savepoint, SQLException cause) {
        try {
            connection.rollback(savepoint);
        } catch (SQLException e) {
            cause.addSuppressed(e);
        }
    }

    public void commit() throws SQLException { connection.commit(); }

    /** Rolls back after the given error; a failing rollback is added to it as suppressed. */
    public void rollback(SQLException cause) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            if (cause != null) cause.addSuppressed(e);
        }
    }

    @Override
    public void close() throws SQLException {
        if (release == null) {
            connection.close();
        } else {
            connection.rollback();
            release.accept(connection);
        }
    }
}
