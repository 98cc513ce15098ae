package ib.bridge.db;

import ib.frame.conf.IBConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the DB handlers: reads the connection settings of db.cf and holds one JDBC connection.
 */
public abstract class DBHandler {

	static final Logger logger = LoggerFactory.getLogger(DBHandler.class);

	/** Settings of db.cf, shared by every handler. */
	protected static IBConfiguration dbConf = null;

	protected Connection conn = null;

	protected String cfDbDriver = null;
	protected String cfDbUrl = null;
	protected String cfDbUser = null;
	protected String cfDbPassword = null;

	/** Put in front of every stored procedure name (package or schema with its separator). */
	protected String cfDbSpPrefix = "";

	/**
	 * Reads the connection settings and loads the driver class.
	 */
	public void init() throws IBException {
		// db.cf is read by the first init of any handler and then shared, since the field is
		// static; later edits to the file are not picked up.
		if (dbConf == null) {
			dbConf = IBConfiguration.getInstance("db.cf");
		}
		cfDbDriver = dbConf.get("bridge.db.driver", "");
		cfDbUrl = dbConf.get("bridge.db.url", "");
		cfDbUser = dbConf.get("bridge.db.user", "");
		cfDbPassword = dbConf.get("bridge.db.password", "");
		cfDbSpPrefix = dbConf.get("bridge.db.spprefix", "");

		// An empty bridge.db.driver loads no class; connect then finds a driver only among those
		// DriverManager already knows.
		if (!cfDbDriver.isEmpty()) {
			try {
				Class.forName(cfDbDriver);
			} catch (ClassNotFoundException e) {
				throw new DBException("DB driver not found: " + cfDbDriver, e);
			}
		}
	}

	/**
	 * Opens the connection, unless it is open already.
	 */
	public void connect() throws IBException {
		if (isConnected()) {
			return;
		}
		try {
			conn = DriverManager.getConnection(cfDbUrl, cfDbUser, cfDbPassword);
		} catch (SQLException e) {
			// Leaves conn null so isConnected stays false and the next connect tries again.
			conn = null;
			throw new DBException("DB connect failed: " + cfDbUrl, e);
		}
	}

	public boolean isConnected() {
		try {
			return conn != null && !conn.isClosed();
		} catch (SQLException e) {
			// A connection whose state can't be read counts as closed, so connect opens a new one.
			return false;
		}
	}

	/**
	 * Closes the connection; does nothing where none is open.
	 */
	public void close() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.warn("DB close failed", e);
			}
		}
		conn = null;
	}
}
