package ke.co.skyworld.flexicore.connection_manager.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ke.co.skyworld.flexicore.connection_manager.beans.ConnectionManagerInitState;
import ke.co.skyworld.flexicore.connection_manager.exceptions.ConnectionManagerException;
import ke.co.skyworld.flexicore.connection_manager.exceptions.ConnectionManagerException.ConnErrorCodes;
import ke.co.skyworld.flexicore.connection_manager.statement.NamedPreparedStatement;
import ke.co.skyworld.flexicore.connection_manager.utilities.enums.ConnectionManagerInitStatus;
import ke.co.skyworld.flexicore.connection_manager.utilities.enums.ConnectionManagerReturnValue;
import ke.co.skyworld.flexicore.connection_manager.utilities.logging.Log;

import org.fusesource.jansi.Ansi;

/**
 * Static, process-wide JDBC pool. Connections are created up front, grown in batches up to a
 * maximum, pinged and downsized by schedulers, and callers wait by polling when all are busy.
 */
public final class ConnectionManager {
	/*----------  Properties  ----------*/

	private static class ConnectionProperties {
		/*----------  Immutable Properties  ----------*/

		// Using Synchronized Array List to Guarantee an Atomic Operation
		// Should any change to the collection be made, please take note of this and use a synchronized block
		private final List<ExtendedConnection> extendedConnectionList = Collections.synchronizedList(new ArrayList<>());

		/*----------  Sort-of Immutable Properties  ----------*/

		private String databaseDriverClass = "";
		private String connectionURL = "";
		private String password = "";
		private String username = "";
		/**
		 * Floor kept by the downsizer and the number of connections created at initialization.
		 */
		private int initialPoolSize = 0;
		/**
		 * Upper bound that spawnConnectionsGradually never exceeds.
		 */
		private int maximumPoolSize = 0;
		/**
		 * Batch size used each time getConnection finds no idle connection.
		 */
		private int extraConnectionsSize = 0;
		/**
		 * Poll period while getConnection waits for a free connection.
		 */
		private long checkFreeConnectionInterval = 1;
		private TimeUnit checkFreeConnectionIntervalTimeUnit = TimeUnit.SECONDS;
		private long pingInterval = 600; //10 minutes (600 seconds)
		private TimeUnit pingIntervalTimeUnit = TimeUnit.SECONDS;
		private long downsizeInterval = 1800; //30 minutes (1800 seconds)
		private TimeUnit downsizeIntervalTimeUnit = TimeUnit.SECONDS;
	}

	/**
	 * Null until initialize and again after terminate.
	 */
	private static ConnectionProperties connectionProperties;

	/*----------  Variables Used in All Class Functions  ----------*/

	private static ScheduledThreadPoolExecutor pingerExecutor;
	private static ScheduledThreadPoolExecutor downSizerExecutor;
	private static ScheduledThreadPoolExecutor getConnectionExecutor;

	/**
	 * Has initialize been called yet?
	 * getConnectionOutsidePool() and getConnectionString() raise an exception if called before initialize
	 */
	private static boolean initCalled = false;

	/**
	 * Have connections been generated yet?
	 * If this variable is false, no connection can be handed out of the pool
	 */
	private static boolean generateConnectionsCalled = false;

	/**
	 * Start the Pinger and Down Sizer with the next pool?
	 * Cleared once they are started, so a repeated generateConnections starts no more; terminate() sets it again
	 */
	private static boolean startSchedulers = true;
	/**
	 * When true, a failed generateConnections calls terminate(). getConnection clears it before
	 * regenerating.
	 */
	private static boolean terminateConnectionManager = true;

	private static ConnectionManagerInitState initializationState = new ConnectionManagerInitState(ConnectionManagerInitStatus.INIT_NOT_CALLED);

	public static ConnectionManagerInitState initialize(String theDatabaseDriverClass,
	                                                    String theConnectionURL,
	                                                    String theUsername,
	                                                    String thePassword,
	                                                    int theInitialPoolSize,
	                                                    int theMaximumPoolSize,
	                                                    int theExtraConnectionsSize,
	                                                    long theCheckFreeConnectionInterval,
	                                                    TimeUnit theCheckFreeConnectionIntervalTimeUnit,
	                                                    long thePingInterval,
	                                                    TimeUnit thePingIntervalTimeUnit,
	                                                    long theDownsizeInterval,
	                                                    TimeUnit theDownsizeIntervalTimeUnit) {
		// A fresh properties object means an empty list, so generateConnections always builds a
		// new pool from these settings.
		connectionProperties = new ConnectionProperties();

		connectionProperties.databaseDriverClass = theDatabaseDriverClass;
		connectionProperties.connectionURL = theConnectionURL;
		connectionProperties.username = theUsername;
		connectionProperties.password = thePassword;
		connectionProperties.initialPoolSize = theInitialPoolSize;
		connectionProperties.maximumPoolSize = theMaximumPoolSize;
		connectionProperties.extraConnectionsSize = theExtraConnectionsSize;
		connectionProperties.checkFreeConnectionInterval = theCheckFreeConnectionInterval;
		connectionProperties.checkFreeConnectionIntervalTimeUnit = theCheckFreeConnectionIntervalTimeUnit;
		connectionProperties.pingInterval = thePingInterval;
		connectionProperties.pingIntervalTimeUnit = thePingIntervalTimeUnit;
		connectionProperties.downsizeInterval = theDownsizeInterval;
		connectionProperties.downsizeIntervalTimeUnit = theDownsizeIntervalTimeUnit;

		// Must be set before generateConnections, which returns INIT_NOT_CALLED otherwise.
		initCalled = true;

		ConnectionManagerInitState connectionManagerInitState = generateConnections();
		initializationState = connectionManagerInitState;
		return connectionManagerInitState;
	}

	public static ConnectionManagerInitState getInitializationState() {
		return initializationState;
	}

	/**
	 * Generates the pool of connections as configured by initialize
	 *
	 * @return	returns an {@link ConnectionManagerInitState object}
	 */
	private static ConnectionManagerInitState generateConnections() {

		// Holds the outcome of this generation attempt, returned to initialize or getConnection.
		ConnectionManagerInitState connectionManagerInitState;

		try {

			if (!initCalled) {
				return new ConnectionManagerInitState(ConnectionManagerInitStatus.INIT_NOT_CALLED);
			}

			// Don't "make" connections on each call
			// Just fill up connections once and store in a collection for reuse
			if (connectionProperties.extendedConnectionList.isEmpty()) {

				// Create connection pool
				System.out.println(Ansi
						.ansi()
						.fg(Ansi.Color.GREEN)
						.bold()
						.a("\n CONNECTION MANAGER")
						.reset());
				System.out.println(Ansi.ansi()
						.a(" -------------[")
						.fgBlue()
						.bold()
						.a("Creating Connection Pool...")
						.reset()
						.reset()
						.a("]-----------"));
				System.out.println(Ansi.ansi()
						.a(" Database Driver Class                     : ")
						.bold()
						.a(connectionProperties.databaseDriverClass)
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Database Username                         : ")
						.bold()
						.a(connectionProperties.username)
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Connection URL                            : ")
						.bold()
						.a(connectionProperties.connectionURL)
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Initial Pool Size                         : ")
						.bold()
						.a(connectionProperties.initialPoolSize)
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Maximum Pool Size                         : ")
						.bold()
						.a(connectionProperties.maximumPoolSize)
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Extra Connections Size                    : ")
						.bold()
						.a(connectionProperties.extraConnectionsSize)
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Check Free Connection Interval            : ")
						.bold()
						.a(connectionProperties.checkFreeConnectionInterval)
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Check Free Connection Interval TimeUnit   : ")
						.bold()
						.a(connectionProperties.checkFreeConnectionIntervalTimeUnit.name())
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Ping Interval                             : ")
						.bold()
						.a(connectionProperties.pingInterval)
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Ping Interval TimeUnit                    : ")
						.bold()
						.a(connectionProperties.pingIntervalTimeUnit.name())
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Downsize Interval                         : ")
						.bold()
						.a(connectionProperties.downsizeInterval)
						.reset());
				System.out.println(Ansi.ansi()
						.a(" Downsize Interval TimeUnit                : ")
						.bold()
						.a(connectionProperties.downsizeIntervalTimeUnit.name())
						.reset());

				// Any exception stops the loop partway. The connections already created stay in
				// the list until terminate() closes them.
				for (int i = 0; i < connectionProperties.initialPoolSize; i++) {
					createConnection();
				}

				System.out.println();
				System.out.println(Ansi.ansi()
						.a(" Connection Pool State                     : ")
						.bold()
						.fgGreen()
						.a("Connections Created!")
						.reset());

				if (startSchedulers) {

					startDownSizer();
					startPinger();
				}

				// Set back to true by terminate(), so a later initialize starts them again.
				startSchedulers = false;
				generateConnectionsCalled = true;

				connectionManagerInitState = new ConnectionManagerInitState(ConnectionManagerInitStatus.SUCCESS);
			} else {
				// The pool already holds connections, so nothing is rebuilt and the last recorded
				// state is reported.
				connectionManagerInitState = initializationState;
			}
		} catch (ClassNotFoundException e) {
			connectionManagerInitState = new ConnectionManagerInitState(ConnectionManagerInitStatus.FAILED, "Database Driver '" + connectionProperties.databaseDriverClass + "' NOT found.");
		} catch (SQLNonTransientConnectionException e) {
			connectionManagerInitState = new ConnectionManagerInitState(ConnectionManagerInitStatus.ERROR, "Error: " + e.getMessage());
		} catch (SQLException e) {

			SQLException se = e;
			List<String> errorMessages = new ArrayList<>();

			int count = 1;

			while (se != null) {

				Log.error(
						ConnectionManager.class,
						"generateConnections",
						"\nSQLException Count : " + count
								+ "\nCode               : " + se.getErrorCode()
								+ "\nSqlState           : " + se.getSQLState()
								+ "\nError Message      : " + se.getMessage() + "\n"
				);

				// Error code 0 with SQLSTATE 08001 (client unable to establish a connection) is
				// reported as a malformed URL. It returns at once, so later chained exceptions are
				// neither logged nor collected.
				if (se.getErrorCode() == 0 && "08001".equals(se.getSQLState())) {
					return new ConnectionManagerInitState(ConnectionManagerInitStatus.FAILED, "Malformed Connection URL '" + connectionProperties.connectionURL + "'");
				}

				errorMessages.add(se.getMessage());

				Log.error(ConnectionManager.class, "generateConnections", "Error: " + se.getMessage());
				System.err.println("ConnectionManager.generateConnections(): Error: " + se.getMessage());
				// Walks the SQLException chain. All messages are joined with " & ", for example
				// "SQL Exception: a & b".
				se = se.getNextException();
				count++;
			}

			if (errorMessages.size() > 0) {
				connectionManagerInitState = new ConnectionManagerInitState(ConnectionManagerInitStatus.ERROR, "SQL Exception: " + String.join(" & ", errorMessages));
			} else {
				connectionManagerInitState = new ConnectionManagerInitState(ConnectionManagerInitStatus.ERROR, "SQL Exception: Unknown SQL Exception.");
			}
		} catch (Exception e) {
			Log.error(ConnectionManager.class, "generateConnections", "Error: " + e.getMessage());
			System.err.println("ConnectionManager.generateConnections(): Error: " + e.getMessage());

			connectionManagerInitState = new ConnectionManagerInitState(ConnectionManagerInitStatus.ERROR, "Unknown Error Occurred: " + e.getMessage());
		}

		// A failed first initialize tears the whole manager down. A failed regeneration from
		// getConnection leaves it running, because terminateConnectionManager was cleared.
		if (connectionManagerInitState.getStatus() != ConnectionManagerInitStatus.SUCCESS) {
			if (terminateConnectionManager) {
				terminate();
			}
			terminateConnectionManager = true;
		}

		return connectionManagerInitState;
	}

	/*----------  Connection Downsizer  ----------*/

	private static class DownSizerRunnable implements Runnable {
		@Override
		public void run() {
			// Disconnect extra connections -> (any conns above the initialPoolSize IF NOT Busy)

			// Held for the whole walk, so that no borrower claims a connection while it is checked
			// and closed, and no other thread changes the list under the iterator.
			synchronized (connectionProperties.extendedConnectionList) {
				if (connectionProperties.extendedConnectionList.size() <= connectionProperties.initialPoolSize) {
					return;
				}

				// An explicit iterator is used rather than a foreach loop because
				// a ConcurrentModificationException is thrown if a list is modified
				// while being looped through in a foreach loop

				int conListSize = connectionProperties.extendedConnectionList.size();
				// For example, 8 pooled connections with an initial size of 5 allow up to 3 idle
				// connections to be closed. Busy ones are skipped, so fewer may go.
				int size = conListSize - connectionProperties.initialPoolSize;
				int i = 0;

				Log.debug(DownSizerRunnable.class, "run", "Downsizing " + size + " connection(s)...");

				Iterator<ExtendedConnection> connectionIterator = connectionProperties.extendedConnectionList.iterator();

				while (connectionIterator.hasNext()) {
					ExtendedConnection extendedConnection = connectionIterator.next();

					if (!extendedConnection.isBusy()) {
						try {
							extendedConnection.close();
						} catch (SQLException e) {
							Log.error(DownSizerRunnable.class, "run", "Error: " + e.getMessage());
							System.err.println("ConnectionManager.run(): Error: " + e.getMessage());
						}
						// The connection leaves the pool even when close() failed.
						connectionIterator.remove();
						i++;
					}

					// Stops once the surplus is removed. Idle connections nearer the head of the list
					// go first.
					if (i == size) break;
				}

				if (i > 0) {
					Log.debug(DownSizerRunnable.class, "run", "Downsizing Scheduler Removed " + i + " extra connection(s).");
				}
			}

			Log.debug(DownSizerRunnable.class, "run", "Exiting Downsizing scheduler ...");
		}
	}

	private static void startDownSizer() {
		try {

			long downsizeAfter = connectionProperties.downsizeInterval;
			TimeUnit downsizeAfterUnit = connectionProperties.downsizeIntervalTimeUnit;

			downSizerExecutor = new ScheduledThreadPoolExecutor(1);

			// The first run happens one full interval after start, then once per interval at a
			// fixed rate.
			downSizerExecutor.scheduleAtFixedRate(
					new DownSizerRunnable(),
					downsizeAfter,
					downsizeAfter,
					downsizeAfterUnit
			);


			System.out.println(Ansi.ansi()
					.a(" Downsizing Scheduler State                : ")
					.bold()
					.fgGreen()
					.a("Running")
					.reset());

		} catch (Exception e) {
			// Not bothered about this error
			Log.error(ConnectionManager.class, "startDownSizer", "Error Starting Downsizing Scheduler: " + e.getMessage());
			System.err.println("ConnectionManager.startDownSizer(): Error Starting Downsizing Scheduler: " + e.getMessage());
		}
	}

	/*----------  Connection Pinger  ----------*/

	private static class PingerRunnable implements Runnable {
		@Override
		public void run() {

			int counter = 0;
			// A 1-based position in this walk, used only for log lines. It differs from the
			// 0-based getConnectionIndex.
			int connectionId = 1;

			int connectionPoolSize = connectionProperties.extendedConnectionList.size();
			Log.debug(PingerRunnable.class, "run", "Pining " + connectionPoolSize + " connection(s)...");

			// With an empty pool no connection can ever become free, so a caller blocked in
			// getConnection is released. It receives null.
			if (connectionPoolSize < 1) {
				if (getConnectionExecutor != null) {
					// Cancel the waiting executor, otherwise the waiting caller never returns
					Log.debug(PingerRunnable.class, "run", "Shutting down getConnectionExecutor...");
					getConnectionExecutor.shutdownNow();
				}
			}

			// Held for the whole walk, so that no borrower claims a connection while it is pinged
			// or closed, and no other thread changes the list under the iterator.
			synchronized (connectionProperties.extendedConnectionList) {
				Iterator<ExtendedConnection> iterator = connectionProperties.extendedConnectionList.iterator();

				while (iterator.hasNext()) {
					ExtendedConnection extendedConnection = iterator.next();

					// Busy connections are left to their borrowers: neither pinged nor closed.
					if (extendedConnection.isBusy()) {
						connectionId++;
						continue;
					}

					String busyState = (extendedConnection.isBusy()) ? "BUSY" : "IDLE";
					ConnectionManagerReturnValue connectionManagerReturnValue = ConnectionManager.ping(extendedConnection);

					if (connectionManagerReturnValue == ConnectionManagerReturnValue.ERROR) {
						// BAD connection
						try {
							Log.debug(PingerRunnable.class, "run", "Connection " + connectionId + " status: UNHEALTHY (" + busyState + ")");
							Log.debug(PingerRunnable.class, "run", "Attempting to close connection " + connectionId + " ...");
							extendedConnection.close();
						} catch (SQLException e) {
							Log.debug(PingerRunnable.class, "run", "Failed to close connection " + connectionId);

							Log.error(PingerRunnable.class, "run", "Error: " + e.getMessage());
							System.err.println("PingerRunnable.ping(): Error: " + e.getMessage());
						}

						Log.debug(PingerRunnable.class, "run", "Removing connection " + connectionId + " from pool.");

						iterator.remove();
						counter++;
					} else {
						Log.debug(PingerRunnable.class, "run", "Connection " + connectionId + " status: HEALTHY (" + busyState + ")");
					}

					connectionId++;
				}
			}

			if (counter > 0) {
				Log.debug(PingerRunnable.class, "run", "Pinging scheduler -> Removed " + counter + " UNHEALTHY connection(s)");
			}

			// Replacements are made after the walk, so they are not pinged in this run. Each
			// failed replacement is only logged, and the pool shrinks by that many.
			for (int i = 1; i <= counter; i++) {
				try {
					createConnection();
					Log.debug(PingerRunnable.class, "run", "Replaced UNHEALTHY connection " + i + " of " + counter);
				} catch (Exception e) {
					Log.debug(PingerRunnable.class, "run", "Failed to replaced UNHEALTHY connection " + i + " of " + counter);

					Log.error(PingerRunnable.class, "run", "Error: " + e.getMessage());
					System.err.println("PingerRunnable.ping(): Error: " + e.getMessage());
				}
			}

			Log.debug(PingerRunnable.class, "run", "Exiting Pinging scheduler...");
		}
	}

	private static void startPinger() {
		try {

			long pingAfter = connectionProperties.pingInterval;
			TimeUnit pingAfterUnit = connectionProperties.pingIntervalTimeUnit;

			pingerExecutor = new ScheduledThreadPoolExecutor(1);

			pingerExecutor.scheduleAtFixedRate(
					new PingerRunnable(),
					pingAfter,
					pingAfter,
					pingAfterUnit
			);

			System.out.println(Ansi.ansi()
					.a(" Pinging Scheduler State                   : ")
					.bold()
					.fgGreen()
					.a("Running")
					.reset());

		} catch (Exception e) {
			// Not bothered about this error
			Log.error(ConnectionManager.class, "startPinger", "Error Starting Pinging Scheduler: " + e.getMessage());
			System.err.println("ConnectionManager.startPinger(): Error Starting Pinging Scheduler: " + e.getMessage());
		}
	}

	private static ExtendedConnection createConnection() throws
			ClassNotFoundException, SQLNonTransientConnectionException, SQLException, ConnectionManagerException {

		ExtendedConnection extendedConnection = null;

		try {
			// The reflection way
			Class.forName(connectionProperties.databaseDriverClass);

			// Now make a connection
			Connection connection = DriverManager.getConnection(
					connectionProperties.connectionURL,
					connectionProperties.username,
					connectionProperties.password
			);

			if (connection == null) {
				Log.error(ConnectionManager.class, "createConnection", "DriverManager.getConnection() returned null connection object.");
				throw new ConnectionManagerException("DriverManager.getConnection() returned null Connection Object", ConnErrorCodes.OTHER_ERROR);
			}

			extendedConnection = new ExtendedConnection(connection);
			// Only a connection that answers the ping is added to the pool. It is added idle, and
			// the caller decides whether to mark it busy.
			ConnectionManagerReturnValue connectionManagerReturnValue = ping(extendedConnection);

			if (connectionManagerReturnValue == ConnectionManagerReturnValue.ERROR) {

				Log.error(ConnectionManager.class, "createConnection", "DriverManager.getConnection() returned a bad connection object.");
				extendedConnection.close();
				throw new ConnectionManagerException("DriverManager.getConnection() returned a bad", ConnErrorCodes.OTHER_ERROR);
			}


			connectionProperties.extendedConnectionList.add(extendedConnection);

			return extendedConnection;
		} catch (SQLNonTransientConnectionException e) {
			Log.error(ConnectionManager.class, "createConnection", "SQLNonTransientConnectionException: " + e.getMessage());
			// Rewrapped with the original as its cause. generateConnections maps this type to
			// ERROR rather than to the generic SQLException handling.
			throw new SQLNonTransientConnectionException(e);
		}
	}

	/**
	 * Synchronized on the class, so while one caller waits for a free connection below, every
	 * other getConnection caller queues on the class lock. Never throws: every failure is logged
	 * and null is returned.
	 */
	public synchronized static ExtendedConnection getConnection() {

		// Return free connection from list of connections that have been generated by generateConnections
		// If no free connection exists, increase size of pool - no more than maximum_pool_size
		// being careful to wait for a free connections if maximum_pool_size is hit

		/*
			Basic logic
			-----------
			0) If free connection exists, return it and mark as BUSY. Else do 1
			1) Increase no of connections in pool by extraConnectionsSize as long as max pool size is not hit. Else do 2
			2) Wait for any connection to be freed and then return it
		*/

		try {

			// State checks run in this order: missing initialize, then failed generation, then
			// generateConnectionsCalled. Codes INIT_NOT_CALLED and GENERATE_CONNECTION_NOT_CALLED
			// distinguish these cases. Every one of them is caught below and turns into a null return.
			if (initializationState.getStatus() == ConnectionManagerInitStatus.INIT_NOT_CALLED) {
				throw new ConnectionManagerException("Function 'initialize(...)' must be called first before calling 'getConnection()'", ConnErrorCodes.INIT_NOT_CALLED);
			} else if (initializationState.getStatus() == ConnectionManagerInitStatus.ERROR) {
				throw new ConnectionManagerException("Errors occurred during connection generation. Call function initialize(...) to retry.", ConnErrorCodes.INIT_NOT_CALLED);
			} else if (initializationState.getStatus() == ConnectionManagerInitStatus.FAILED) {
				throw new ConnectionManagerException("Connection manager FAILED to create connections. Call function initialize(...) to retry.'", ConnErrorCodes.INIT_NOT_CALLED);
			} else if (!generateConnectionsCalled) {
				throw new ConnectionManagerException("Function 'generateConnections()' must be called first before calling 'getConnection()'", ConnErrorCodes.GENERATE_CONNECTION_NOT_CALLED);
			}

			// Defaults to ERROR and is overwritten only when the pool was empty and regeneration
			// ran.
			ConnectionManagerInitState connectionManagerInitState = new ConnectionManagerInitState(ConnectionManagerInitStatus.ERROR);

			// Check whether a free connection exists
			if (!connectionProperties.extendedConnectionList.isEmpty()) {

				synchronized (connectionProperties.extendedConnectionList) {

					for (ExtendedConnection extendedConnection : connectionProperties.extendedConnectionList) {
						if (!extendedConnection.isBusy()) {
							// Before calling 'makeBusy()' we are super sure that it is safe
							// and no other thread can/will call 'makeBusy()' while this part
							// of the code is executing
							extendedConnection.makeBusy();
							return extendedConnection;
						}
					}

					/*---------- Increase pool size now ----------*/

					if (spawnConnectionsGradually()) {
						// createConnection appends to the tail of the list, and this thread holds
						// the list lock, so the last element is one of the connections just
						// spawned. It is idle until marked busy here.
						ExtendedConnection lastConnection = connectionProperties.extendedConnectionList.get(connectionProperties.extendedConnectionList.size() - 1);
						lastConnection.makeBusy();
						return lastConnection;
					}
				}
			} else {
				Log.info(ConnectionManager.class, "getConnection", "No connections in pool. Generating new connections...");

				// Stops generateConnections from calling terminate() on failure.
				// generateConnections sets this flag back to true only when generation fails, so
				// after a success it stays false.
				terminateConnectionManager = false;

				connectionManagerInitState = generateConnections();

				if (connectionManagerInitState.getStatus() == ConnectionManagerInitStatus.SUCCESS) {
					synchronized (connectionProperties.extendedConnectionList) {

						for (ExtendedConnection extendedConnection : connectionProperties.extendedConnectionList) {
							if (!extendedConnection.isBusy()) {
								// Before calling 'makeBusy()' we are super sure that it is safe
								// and no other thread can/will call 'makeBusy()' while this part
								// of the code is executing
								extendedConnection.makeBusy();
								return extendedConnection;
							}
						}

						/*---------- Increase pool size now ----------*/

						if (spawnConnectionsGradually()) {
							ExtendedConnection lastConnection = connectionProperties.extendedConnectionList.get(connectionProperties.extendedConnectionList.size() - 1);
							lastConnection.makeBusy();
							return lastConnection;
						}
					}

				} else if (connectionManagerInitState.getStatus() == ConnectionManagerInitStatus.ERROR) {
					Log.error(ConnectionManager.class, "getConnection", "Error generating new connections: " + connectionManagerInitState.getStatusDescription());
					System.err.println("ConnectionManager.getConnection(): Error generating new connections: " + connectionManagerInitState.getStatusDescription());
				} else if (connectionManagerInitState.getStatus() == ConnectionManagerInitStatus.FAILED) {
					Log.error(ConnectionManager.class, "getConnection", "Failed generating new connections: " + connectionManagerInitState.getStatusDescription());
					System.err.println("ConnectionManager.getConnection(): Error generating new connections: " + connectionManagerInitState.getStatusDescription());
				} else {
					Log.error(ConnectionManager.class, "getConnection", "Unknown error occurred while generating new connections: " + connectionManagerInitState.getStatusDescription());
					System.err.println("ConnectionManager.getConnection(): Error generating new connections: " + connectionManagerInitState.getStatusDescription());
				}
			}

			// In the non-empty-pool branch the state stays ERROR, so null is returned only when
			// the list is empty. Otherwise the pool is at its maximum with every connection busy,
			// and the caller waits below.
			if (connectionManagerInitState.getStatus() != ConnectionManagerInitStatus.SUCCESS &&
					connectionProperties.extendedConnectionList.isEmpty()) {
				// Generate new connections was called (above when no free connections are present) but the no connections were created
				// Return a null connection to allow main thread to continue and not use connection manager
				return null;
			}

			// *********************************
			// We are here because no free connections exist and the maximum pool size has been hit (2)
			// Now wait until next free connection becomes available
			// *********************************

			AtomicReference<ExtendedConnection> connection = new AtomicReference<>();

			// The local reference is kept for awaitTermination because the task below sets the
			// static field to null once it finds a connection.
			ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
			// Published statically so PingerRunnable and terminate() can shut down a waiting poll.
			getConnectionExecutor = executor;

			// Initial delay 0 makes the first check immediate. Later checks run every
			// checkFreeConnectionInterval, which is 1 second by default.
			getConnectionExecutor.scheduleAtFixedRate(
					() -> {
						synchronized (connectionProperties.extendedConnectionList) {
							for (ExtendedConnection freeConnection : connectionProperties.extendedConnectionList) {
								if (!freeConnection.isBusy()) {
									freeConnection.makeBusy();
									connection.set(freeConnection);
									// Stop the executor so that the waiting caller can return the connection
									getConnectionExecutor.shutdownNow();
									getConnectionExecutor = null;
									Log.debug(ConnectionManager.class, "getConnection", "Connection found. Exiting getConnectionExecutor...");
									break;
								}
							}
						}
					},
					0L,
					connectionProperties.checkFreeConnectionInterval,
					connectionProperties.checkFreeConnectionIntervalTimeUnit
			);

			try {
				// Blocks until the polling task shuts the executor down after claiming a
				// connection. PingerRunnable also shuts it down when the pool is empty, and so
				// does terminate(). Integer.MAX_VALUE seconds means the wait is effectively
				// unbounded.
				executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Stop the poll, so that it claims no connection after this caller has gone. A run
				// already under way ends first, and its connection, if any, is returned below.
				executor.shutdownNow();
				executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
				Thread.currentThread().interrupt();
				Log.error(ConnectionManager.class, "getConnection", "Error: " + e.getMessage());
				System.err.println("ConnectionManager.getConnection(): Error: " + e.getMessage());
			}

			// Stays null if the executor was shut down by PingerRunnable or terminate() before a
			// free connection was claimed.
			return connection.get();

		} catch (Exception e) {
			Log.error(ConnectionManager.class, "getConnection", "Error: " + e.getMessage());
			System.err.println("ConnectionManager.getConnection(): Error: " + e.getMessage());
			return null;
		}

	}

	/**
	 * Returns -1 for a connection that is not in the pool.
	 */
	public static int getConnectionIndex(ExtendedConnection connection) {
		return connectionProperties.extendedConnectionList.indexOf(connection);
	}

	private static boolean spawnConnectionsGradually() {
		boolean hasIncreased = false;

		try {
			int extraConnsSize = connectionProperties.extraConnectionsSize;
			int conListSize = connectionProperties.extendedConnectionList.size();
			int maxSize = connectionProperties.maximumPoolSize;

			int i; // Used for a log after the for loop below.
			int size = 0;

			if (conListSize < maxSize) {
				// Grows by at most extraConnectionsSize without passing maximumPoolSize. With max
				// 10, current 8 and extra 5 it spawns 2. With current 3 it spawns 5. At or above
				// max it spawns 0 and returns false.
				size = ((maxSize - conListSize) < extraConnsSize) ? maxSize - conListSize : extraConnsSize;
				Log.info(ConnectionManager.class, "spawnConnectionsGradually", "Spawning " + size + " connection(s)...");
			}

			for (i = 0; i < size; i++) {
				createConnection();
				hasIncreased = true;
			}

			if (hasIncreased) {
				Log.info(ConnectionManager.class, "spawnConnectionsGradually", "Spawned " + i + " connection(s).");
			}

		} catch (Exception e) {
			Log.error(ConnectionManager.class, "spawnConnectionsGradually", "Error: " + e.getMessage());
			hasIncreased = false;
		}

		return hasIncreased;
	}

	/**
	 * Call this function when writing code for returning connections to the pool if an error occurs.
	 * This is useful when we are sure that the current ExtendedConnection is a bad connection
	 * Pass a bad connection from the pool in as a parameter
	 * and connection manager will remove it from the pool and replace it with a new connection.
	 * <p>
	 * Expired/unhealthy connections will also be detected using a periodic Ping function
	 * However, it might be better to get the bad connections as they happen. Aka while writing to db code
	 *
	 * @param extendedConnection the bad connection to remove from the pool
	 * @return the new connection, already marked busy, or null on failure
	 */
	public static ExtendedConnection removeExpiredAndReplaceWithNewConnection(ExtendedConnection extendedConnection) {
		try {
			if (!generateConnectionsCalled) {
				throw new ConnectionManagerException("Function 'generateConnections' must be called first before calling 'removeExpiredAndReplaceWithNewConnection'", ConnErrorCodes.GENERATE_CONNECTION_NOT_CALLED);
			}
			synchronized (connectionProperties.extendedConnectionList) {
				// The old connection is removed but not closed here, so closing it stays with the
				// caller. It is already gone from the pool even if the replacement fails and null
				// is returned.
				connectionProperties.extendedConnectionList.remove(extendedConnection);

				try {
					// Replace bad connection (extendedConnection) with a new connection
					ExtendedConnection newExtendedConnection = createConnection();
					// Checked only when assertions are enabled.
					assert newExtendedConnection != null;
					// Marked busy because it is handed straight back to the caller in place of the
					// bad one.
					newExtendedConnection.makeBusy();
					return newExtendedConnection;
				} catch (Exception e) {
					Log.error(ConnectionManager.class, "removeExpiredAndReplaceWithNewConnection", "Error: " + e.getMessage());
					System.err.println("ConnectionManager.removeExpiredAndReplaceWithNewConnection(): Error: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.error(ConnectionManager.class, "removeExpiredAndReplaceWithNewConnection", "Error: " + e.getMessage());
			System.err.println("ConnectionManager.removeExpiredAndReplaceWithNewConnection(): Error: " + e.getMessage());
		}

		return null;
	}

	public static void removeExpiredConnection(ExtendedConnection extendedConnection) {
		try {
			if (!generateConnectionsCalled) {
				throw new ConnectionManagerException("Function 'generateConnections' must be called first before calling 'removeExpiredConnection'", ConnErrorCodes.GENERATE_CONNECTION_NOT_CALLED);
			}

			synchronized (connectionProperties.extendedConnectionList) {
				// Removed without closing and without replacement, so the pool shrinks by one
				// until the pinger or spawning adds more.
				connectionProperties.extendedConnectionList.remove(extendedConnection);
			}
		} catch (Exception e) {
			Log.error(ConnectionManager.class, "removeExpiredConnection", "Error: " + e.getMessage());
			System.err.println("ConnectionManager.removeExpiredConnection(): Error: " + e.getMessage());
		}
	}

	private static ConnectionManagerReturnValue ping(ExtendedConnection extendedConnection) {

		NamedPreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		ConnectionManagerReturnValue connectionManagerReturnValue = ConnectionManagerReturnValue.ERROR;

		try {
			// Health check: the connection is treated as healthy only if "SELECT 10" returns a
			// first row whose first column is 10. Any exception or other value yields ERROR.
			preparedStatement = NamedPreparedStatement.prepareStatement(extendedConnection, "SELECT 10");
			resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {
				int ping = resultSet.getInt(1);
				if (ping == 10) {
					connectionManagerReturnValue = ConnectionManagerReturnValue.SUCCESS;
				}
			}

			preparedStatement.close();
			resultSet.close();
			preparedStatement = null;
			resultSet = null;
		} catch (Exception e) {
			Log.error(ConnectionManager.class, "ping", "Error: " + e.getMessage());
			System.err.println("ConnectionManager.ping(): Error: " + e.getMessage());

			try {
				if (preparedStatement != null) {
					preparedStatement.close();
				}
				if (resultSet != null) {
					resultSet.close();
				}
				preparedStatement = null;
				resultSet = null;
			} catch (Exception e2) {
				Log.error(ConnectionManager.class, "ping", "Error: " + e2.getMessage());
				System.err.println("ConnectionManager.ping(): Error: " + e2.getMessage());
			}
		}

		return connectionManagerReturnValue;
	}

	/**
	 * Opens a connection that is never added to the pool or tracked. The caller owns it and must
	 * close it. Returns null on any failure.
	 */
	public static Connection getConnectionOutsidePool() {
		try {
			if (!initCalled) {
				throw new ConnectionManagerException("Function 'Initialize' must be called first before 'getConnectionOutsidePool'", ConnErrorCodes.INIT_NOT_CALLED);
			}

			Class.forName(connectionProperties.databaseDriverClass);

			// Now make a connection
			return DriverManager.getConnection(
					connectionProperties.connectionURL,
					connectionProperties.username,
					connectionProperties.password
			);
		} catch (Exception e) {
			Log.error(ConnectionManager.class, "getConnectionOutsidePool", e.getMessage());
			System.err.println("ConnectionManager.getConnectionOutsidePool(): Error: " + e.getMessage());
		}

		return null;
	}

	private static String getConnectionString() {
		try {
			if (!initCalled) {
				throw new ConnectionManagerException("Function 'Initialize' must be called first before 'getConnectionString'", ConnErrorCodes.INIT_NOT_CALLED);
			}

			return connectionProperties.connectionURL;
		} catch (Exception e) {
			Log.error(ConnectionManager.class, "getConnectionString", e.getMessage());
			System.err.println("ConnectionManager.getConnectionString(): Error: " + e.getMessage());
		}

		// An empty string is returned when initialize has not been called.
		return "";
	}

	private static Properties getClientInfo() {
		Properties properties = new Properties();
		properties.put("dbUsername", connectionProperties.username);

		return properties;
	}

	/**
	 * Terminates connection manager and safely shuts down scheduled threads
	 */
	public static void terminate() {
		try {
			Log.debug(ConnectionManager.class, "terminate", "Terminating '" + connectionProperties.connectionURL + "' Connection Manager...");

			// Schedulers are stopped before connections are closed, so neither the pinger nor the
			// downsizer walks the list while it is being torn down.
			if (pingerExecutor != null) {
				pingerExecutor.shutdownNow();
				Log.debug(ConnectionManager.class, "terminate", "Terminated Pinger Executor.");
			}

			if (downSizerExecutor != null) {
				downSizerExecutor.shutdownNow();
				Log.debug(ConnectionManager.class, "terminate", "Terminated Down Sizer Executor.");
			}

			if (getConnectionExecutor != null) {
				List<Runnable> droppedTasks = getConnectionExecutor.shutdownNow();
				Log.debug(ConnectionManager.class, "terminate", "Executor was abruptly shut down. " + droppedTasks.size() + " tasks will not be executed.");
				Log.debug(ConnectionManager.class, "terminate", "Terminated Get Connection Executor.");
			}

			// A scheduler run already under way may still add a replacement, so the list is held.
			synchronized (connectionProperties.extendedConnectionList) {
				for (ExtendedConnection extendedConnection : connectionProperties.extendedConnectionList) {
					long connectionId = ConnectionManager.getConnectionIndex(extendedConnection);
					// Released before closing so no connection is left marked busy.
					extendedConnection.release();
					try {
						extendedConnection.close();
						Log.debug(ConnectionManager.class, "terminate", "Closed connection - " + connectionId);
						extendedConnection = null;
					} catch (SQLException sqlException) {
						sqlException.printStackTrace();
						Log.error(ConnectionManager.class, "terminate", "Failed to close connection - " + connectionId);
						System.err.println("ConnectionManager.terminate(): Failed to close connection - " + connectionId);
					}
				}
			}

			// After this, initialize must be called again. A second terminate() finds
			// connectionProperties null, and the resulting exception is caught and logged.
			connectionProperties = null;

			Log.debug(ConnectionManager.class, "terminate", "Connection manager terminated successfully.");

			initializationState = new ConnectionManagerInitState(ConnectionManagerInitStatus.INIT_NOT_CALLED);

			initCalled = false;
			generateConnectionsCalled = false;
			startSchedulers = true;

		} catch (Exception e) {
			Log.error(ConnectionManager.class, "terminate", "Error: " + e.getMessage());
			System.err.println("ConnectionManager.terminate(): Error: " + e.getMessage());
		}
	}
}
