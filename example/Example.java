/*
 * Runs the pool once from start to end. It takes the driver, URL, user and password from exactly
 * four arguments, or else uses an H2 database in memory. It sets up logging, initializes the
 * ConnectionManager and borrows three connections. It runs one query on the first connection, then
 * releases all three and terminates the manager.
 */
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ke.co.skyworld.flexicore.connection_manager.beans.ConnectionManagerInitState;
import ke.co.skyworld.flexicore.connection_manager.connection.ConnectionManager;
import ke.co.skyworld.flexicore.connection_manager.connection.ExtendedConnection;
import ke.co.skyworld.flexicore.connection_manager.statement.NamedPreparedStatement;
import ke.co.skyworld.flexicore.connection_manager.utilities.logging.LoggerConfiguration;

/**
 * A caller of the pool. Arguments: driver class, URL, user, password; with none, an H2 database
 * in memory.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// Any argument count other than exactly four, one to three included, falls back to all
		// four defaults, so a partial list is ignored.
		String driver = args.length == 4 ? args[0] : "org.h2.Driver";
		String url = args.length == 4 ? args[1] : "jdbc:h2:mem:example";
		String user = args.length == 4 ? args[2] : "sa";
		String password = args.length == 4 ? args[3] : "";

		LoggerConfiguration.initialize();

		// Initial pool 2, maximum 4, growing by 2; short intervals for a short run.
		ConnectionManagerInitState state = ConnectionManager.initialize(driver, url, user, password, 2, 4, 2,
				100, TimeUnit.MILLISECONDS, 5, TimeUnit.SECONDS, 5, TimeUnit.SECONDS);
		System.out.println("Initialization state: " + state.getStatus() + " - " + state.getStatusDescription());

		// One more than the initial pool size, so the pool grows.
		List<ExtendedConnection> borrowed = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			ExtendedConnection connection = ConnectionManager.getConnection();
			borrowed.add(connection);
			// getConnectionIndex gives the connection's position in the pool's list of
			// connections.
			System.out.println("Borrowed connection at pool index " + ConnectionManager.getConnectionIndex(connection));
		}

		// The statement is prepared on the first borrowed connection's JDBC connection; SELECT 6 *
		// 7 reads no table, so it runs on an empty database.
		NamedPreparedStatement statement = NamedPreparedStatement.prepareStatement(borrowed.get(0), "SELECT 6 * 7");
		ResultSet resultSet = statement.executeQuery();
		// next() moves onto the single row before getInt reads column 1, so this prints 42.
		resultSet.next();
		System.out.println("Query result: " + resultSet.getInt(1));
		statement.close();

		for (ExtendedConnection connection : borrowed) {
			// Releasing only clears the busy flag; the JDBC connections stay open until terminate.
			connection.release();
		}
		ConnectionManager.terminate();
		System.out.println("Terminated: " + ConnectionManager.getInitializationState().getStatus());
	}
}
