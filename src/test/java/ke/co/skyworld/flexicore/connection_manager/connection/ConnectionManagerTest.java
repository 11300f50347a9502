/*
 * Tests the static ConnectionManager against an H2 database in memory named pool: initialization
 * outcomes, borrowing, growth, waiting at the maximum, removal of expired connections, connections
 * outside the pool, the pinger, the downsizer and terminate. Each test first opens an observer
 * connection, which keeps the named database alive between pool connections. It also lets
 * poolSessions count the pool's sessions. The manager's state is static and shared by all tests,
 * so the after-each hook terminates any pool that was built. The two initialize helpers fix the
 * user and set the first interval to 20 ms. The shorter helper also sets the ping and downsize
 * intervals to an hour.
 */
package ke.co.skyworld.flexicore.connection_manager.connection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ke.co.skyworld.flexicore.connection_manager.beans.ConnectionManagerInitState;
import ke.co.skyworld.flexicore.connection_manager.utilities.enums.ConnectionManagerInitStatus;

/**
 * The pool as a caller uses it, on an H2 database in memory. An observer connection keeps the
 * database open and counts its sessions, which are the pool's connections plus its own.
 */
public class ConnectionManagerTest {
	private static final String DRIVER = "org.h2.Driver";
	private static final String URL = "jdbc:h2:mem:pool";
	/**
	 * One hour in milliseconds, long enough that no ping or downsize run falls within a test.
	 */
	private static final long HOUR = 3600000;

	private Connection observer;

	@BeforeEach
	public void openObserver() throws SQLException {
		observer = DriverManager.getConnection(URL, "sa", "");
	}

	@AfterEach
	public void terminateAndCloseObserver() throws SQLException {
		// A failed initialize has already terminated the manager; only a built pool is left open.
		if (ConnectionManager.getInitializationState().getStatus() == ConnectionManagerInitStatus.SUCCESS) {
			ConnectionManager.terminate();
		}
		// Closed only after terminate, so the database stays open while the pool's connections
		// close.
		observer.close();
	}

	private static ConnectionManagerInitState initialize(String driver, String url, String password, int initial, int maximum, int extra, long pingMillis, long downsizeMillis) {
		return ConnectionManager.initialize(driver, url, "sa", password, initial, maximum, extra,
				20, TimeUnit.MILLISECONDS, pingMillis, TimeUnit.MILLISECONDS, downsizeMillis, TimeUnit.MILLISECONDS);
	}

	private static ConnectionManagerInitState initialize(int initial, int maximum, int extra) {
		return initialize(DRIVER, URL, "", initial, maximum, extra, HOUR, HOUR);
	}

	/** Connections open on the database, the observer's left out. */
	private int poolSessions() throws SQLException {
		ResultSet resultSet = observer.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		resultSet.next();
		// Subtracting 1 drops the observer's own session; with three pool connections the query
		// returns 4 and this returns 3.
		return resultSet.getInt(1) - 1;
	}

	/**
	 * Polls every 20 ms for up to 5 seconds and fails the test through assertTrue once the
	 * deadline passes; it serves for effects that background tasks bring about on their own
	 * schedule.
	 */
	private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "condition not met within 5 seconds");
			Thread.sleep(20);
		}
	}

	@Test
	public void initializeBuildsInitialPool() throws SQLException {
		ConnectionManagerInitState state = initialize(3, 5, 1);

		assertEquals(ConnectionManagerInitStatus.SUCCESS, state.getStatus());
		assertSame(state, ConnectionManager.getInitializationState());
		// Three sessions show that initialize opened exactly the initial size and no more.
		assertEquals(3, poolSessions());
	}

	@Test
	public void initializeTellsFailuresApart() {
		// A missing driver class and a URL that no driver accepts each give FAILED, with its own
		// message; each call replaces the stored state.
		ConnectionManagerInitState state = initialize("org.example.MissingDriver", URL, "", 1, 1, 1, HOUR, HOUR);
		assertEquals(ConnectionManagerInitStatus.FAILED, state.getStatus());
		assertEquals("Database Driver 'org.example.MissingDriver' NOT found.", state.getStatusDescription());
		assertSame(state, ConnectionManager.getInitializationState());

		state = initialize(DRIVER, "jdbc:nodriver:pool", "", 1, 1, 1, HOUR, HOUR);
		assertEquals(ConnectionManagerInitStatus.FAILED, state.getStatus());
		assertEquals("Malformed Connection URL 'jdbc:nodriver:pool'", state.getStatusDescription());

		// A wrong password reports ERROR rather than FAILED, and getConnection then returns null
		// instead of throwing.
		state = initialize(DRIVER, URL, "wrong", 1, 1, 1, HOUR, HOUR);
		assertEquals(ConnectionManagerInitStatus.ERROR, state.getStatus());
		assertSame(state, ConnectionManager.getInitializationState());
		assertNull(ConnectionManager.getConnection());
	}

	@Test
	public void callsBeforeInitializeReturnNullAndReportTheirErrorCode() {
		// System.err is swapped for a buffer so the printed error codes can be checked; the
		// finally block restores it even if an assertion fails.
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		PrintStream standardError = System.err;
		System.setErr(new PrintStream(errors, true));
		try {
			assertNull(ConnectionManager.getConnection());
			assertNull(ConnectionManager.getConnectionOutsidePool());
			assertNull(ConnectionManager.removeExpiredAndReplaceWithNewConnection(null));
		} finally {
			System.setErr(standardError);
		}
		assertTrue(errors.toString().contains("Error State : INITIALIZE NOT CALLED"), errors.toString());
		assertTrue(errors.toString().contains("Error State : GENERATE CONNECTION NOT CALLED"), errors.toString());
	}

	@Test
	public void getConnectionHandsOutIdleConnectionsMarkedBusy() {
		initialize(2, 2, 1);

		ExtendedConnection first = ConnectionManager.getConnection();
		ExtendedConnection second = ConnectionManager.getConnection();

		assertTrue(first.isBusy());
		assertEquals(0, ConnectionManager.getConnectionIndex(first));
		assertEquals(1, ConnectionManager.getConnectionIndex(second));
		first.release();
		// The released connection is handed out again, ahead of any growth of the pool.
		assertSame(first, ConnectionManager.getConnection());
	}

	@Test
	public void getConnectionGrowsPoolByExtraSizeUpToMaximum() throws SQLException {
		initialize(1, 4, 2);
		ConnectionManager.getConnection();

		// Initial 1, maximum 4, extra 2: the first borrow took index 0. This borrow finds no idle
		// connection and grows the pool to 3, handing out the new index 2 while index 1 stays
		// idle. The next borrow takes index 1. The fourth can grow by only one more, up to the
		// maximum of 4, and gets index 3.
		ExtendedConnection spawned = ConnectionManager.getConnection();
		assertEquals(2, ConnectionManager.getConnectionIndex(spawned));
		assertEquals(3, poolSessions());
		assertEquals(1, ConnectionManager.getConnectionIndex(ConnectionManager.getConnection()));

		assertEquals(3, ConnectionManager.getConnectionIndex(ConnectionManager.getConnection()));
		assertEquals(4, poolSessions());
	}

	@Test
	public void getConnectionAtMaximumWaitsForReleasedConnection() throws SQLException {
		// With maximum 1, the second getConnection cannot grow the pool, so it blocks until the
		// releaser thread frees the only connection after 200 ms.
		initialize(1, 1, 1);
		ExtendedConnection only = ConnectionManager.getConnection();
		Thread releaser = new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ignored) {
			}
			only.release();
		});
		releaser.start();

		assertSame(only, ConnectionManager.getConnection());
		assertTrue(only.isBusy());
		// Still one session, so waiting opened no new connection.
		assertEquals(1, poolSessions());
	}

	@Test
	public void removeExpiredConnectionsWithAndWithoutReplacement() throws SQLException {
		initialize(2, 2, 1);
		ExtendedConnection expired = ConnectionManager.getConnection();
		ExtendedConnection other = ConnectionManager.getConnection();

		// The expired connection is taken out of the list but not closed. The replacement comes
		// back busy at the end of the list, at index 1. Removing other at index 0 then shifts the
		// replacement down to 0.
		ExtendedConnection replacement = ConnectionManager.removeExpiredAndReplaceWithNewConnection(expired);
		assertEquals(-1, ConnectionManager.getConnectionIndex(expired));
		assertEquals(1, ConnectionManager.getConnectionIndex(replacement));
		assertTrue(replacement.isBusy());
		assertFalse(expired.getConnection().isClosed());

		ConnectionManager.removeExpiredConnection(other);
		assertEquals(-1, ConnectionManager.getConnectionIndex(other));
		assertEquals(0, ConnectionManager.getConnectionIndex(replacement));
		// Removed connections are the caller's to close.
		expired.close();
		other.close();
	}

	@Test
	public void getConnectionOutsidePoolOpensConnectionThePoolDoesNotHold() throws SQLException {
		initialize(1, 1, 1);

		// The outside connection adds a session but is no pool member, so terminate leaves it open
		// and the count drops from 2 to 1.
		Connection outside = ConnectionManager.getConnectionOutsidePool();
		assertEquals(2, poolSessions());
		ConnectionManager.terminate();

		assertFalse(outside.isClosed());
		assertEquals(1, poolSessions());
		outside.close();
	}

	@Test
	public void pingerReplacesConnectionClosedUnderPool() throws Exception {
		// A 50 ms ping interval lets the pinger run many times within the test.
		initialize(DRIVER, URL, "", 2, 2, 1, 50, HOUR);
		assertPingerReplacesClosedConnection();
	}

	@Test
	public void pingerStillReplacesAfterTerminateAndInitialize() throws Exception {
		initialize(DRIVER, URL, "", 2, 2, 1, 50, HOUR);
		ConnectionManager.terminate();
		initialize(DRIVER, URL, "", 2, 2, 1, 50, HOUR);
		assertPingerReplacesClosedConnection();
	}

	private void assertPingerReplacesClosedConnection() throws Exception {
		ExtendedConnection closed = ConnectionManager.getConnection();
		// Closing the JDBC connection under the pool leaves a dead entry in the list for the
		// pinger to find.
		closed.close();

		// A borrowed connection is its borrower's until it is released, so no ping takes it.
		Thread.sleep(300);
		assertEquals(0, ConnectionManager.getConnectionIndex(closed));
		closed.release();
		// Once released, the closed connection should be dropped from the list and a new one
		// opened, bringing the sessions back to 2.
		awaitTrue(() -> ConnectionManager.getConnectionIndex(closed) == -1);
		awaitTrue(() -> {
			try {
				return poolSessions() == 2;
			} catch (SQLException e) {
				return false;
			}
		});
	}

	@Test
	public void downsizerClosesIdleConnectionsAboveInitialSize() throws Exception {
		// Initial 1, maximum 3, extra 2: the second borrow grows the pool to 3. The 50 ms
		// downsizer is then expected to close the idle connections above the initial size, extra
		// included once released, leaving only kept.
		initialize(DRIVER, URL, "", 1, 3, 2, HOUR, 50);
		ExtendedConnection kept = ConnectionManager.getConnection();
		ExtendedConnection extra = ConnectionManager.getConnection();
		extra.release();

		awaitTrue(() -> ConnectionManager.getConnectionIndex(extra) == -1);
		assertTrue(extra.getConnection().isClosed());
		assertEquals(0, ConnectionManager.getConnectionIndex(kept));
		assertEquals(1, poolSessions());
	}

	@Test
	public void terminateClosesConnections() throws SQLException {
		initialize(2, 2, 1);
		ExtendedConnection borrowed = ConnectionManager.getConnection();

		// Terminate is expected to close even a connection still borrowed and to reset the state,
		// so getConnection returns null again.
		ConnectionManager.terminate();

		assertTrue(borrowed.getConnection().isClosed());
		assertEquals(0, poolSessions());
		assertNull(ConnectionManager.getConnection());
		assertEquals(ConnectionManagerInitStatus.INIT_NOT_CALLED, ConnectionManager.getInitializationState().getStatus());
	}
}
