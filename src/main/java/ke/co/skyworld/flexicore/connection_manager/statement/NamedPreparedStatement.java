/*
 * Wraps a JDBC PreparedStatement made from a pooled connection. prepareStatement builds it on the
 * connection's wrapped Connection, and executeQuery and close pass straight through to it.
 */
package ke.co.skyworld.flexicore.connection_manager.statement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ke.co.skyworld.flexicore.connection_manager.connection.ExtendedConnection;

/**
 * A prepared statement on a pooled connection. The SQL is prepared as given.
 */
public class NamedPreparedStatement {
	private final PreparedStatement preparedStatement;

	/**
	 * Private, so instances come only from prepareStatement.
	 */
	private NamedPreparedStatement(PreparedStatement preparedStatement) {
		this.preparedStatement = preparedStatement;
	}

	public static NamedPreparedStatement prepareStatement(ExtendedConnection extendedConnection, String query) throws SQLException {
		return new NamedPreparedStatement(extendedConnection.getConnection().prepareStatement(query));
	}

	public ResultSet executeQuery() throws SQLException {
		return preparedStatement.executeQuery();
	}

	public void close() throws SQLException {
		preparedStatement.close();
	}
}
