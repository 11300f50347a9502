package ke.co.skyworld.flexicore.connection_manager.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One pooled JDBC connection and its busy state. The state is read and set from borrowers, the
 * waiting poll and the schedulers, so it is volatile.
 */
public class ExtendedConnection {
	private final Connection connection;
	private volatile boolean busy = false;

	public ExtendedConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * The wrapped JDBC connection, on which statements are prepared.
	 */
	public Connection getConnection() {
		return connection;
	}

	public boolean isBusy() {
		return busy;
	}

	public void makeBusy() {
		busy = true;
	}

	/**
	 * Hands the connection back to the pool, so that the next getConnection can take it.
	 */
	public void release() {
		busy = false;
	}

	public void close() throws SQLException {
		connection.close();
	}
}
