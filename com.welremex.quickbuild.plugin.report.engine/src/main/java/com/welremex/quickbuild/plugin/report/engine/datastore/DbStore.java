/*
 * Base for a file-based H2 database used through one connection; subclasses supply the file name
 * and schema creation. open picks the effective mode from the requested one and from whether the
 * database file and its lock file exist. It then takes a directory read or write lock, records the
 * use in ConnectionCache and connects. close undoes all three. Queries and updates run through a
 * dbutils QueryRunner on that connection and need open to have succeeded first. A second open
 * without close fails its preconditions.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import com.google.common.base.Preconditions;
import java.util.Date;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide an easy to use interface for accessing database. 
 * 
 */
public abstract class DbStore {
	
    protected static final Logger logger = LoggerFactory.getLogger(DbStore.class);
	
	/**
	 * Directory holding the database files; also the default lock directory and the key in
	 * ConnectionCache.
	 */
	protected File dbDir;
	
	/**
	 * Null whenever the store is not open; isClosed and checkWritable treat null as closed.
	 */
	protected Connection connection;
	
	/**
	 * Base file name from which getDbPath, getDbFile and the lock file name are all derived.
	 */
	protected abstract String getDbName();
	
	/**
	 * Called only by open when the database file is missing, after the write lock and connection
	 * are in place and the mode is READ_WRITE, so the subclass can run updates.
	 */
	protected abstract void createDb();
	
	protected DbStore(File dbDir) {
		this.dbDir = dbDir;
	}

	public <T> T query(SqlBuilder sb, ResultSetHandler<T> rsh) {
		return query(sb.toSqlString(), rsh, sb.getParams());
	}
	
	public <T>T query(String sql, ResultSetHandler<T> rsh) {
		return query(sql, rsh, new Object[] {});
	}

	
	/**
	 * Provide another way to get a result from database.
	 * 
	 * @param sql
	 *            The sql query to issue.
	 * @param rsh
	 *            The core handler to handle the result.
	 * @param params
	 *            The query parameters.
	 */
	public <T> T query(String sql, ResultSetHandler<T> rsh, Object[] params) {

		// The message is built only when debug logging is on; null parameters are written out
		// literally.
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer()
			.append("Executing query[ ")
			.append(sql)
			.append("] on database: ").append(this);
			
			if (params != null) {
				sb.append("\n\tParams: \n\t\t");
				for (Object each: params) {
					if (each == null) {
						sb.append("null, ");
					} else {
						sb.append(each).append(", ");
					}
				}
			}
			logger.debug(sb.toString());
		}

		// Given a Connection directly, QueryRunner leaves it open, so the store keeps its single
		// connection across calls.
		QueryRunner runner = new QueryRunner();
		try {
			return runner.query(connection, sql, rsh, params);
		} catch (SQLException e) {
			throw new DatabaseException("Failed executing query [" + sql + "] on database " + this, e);
		}
	}

	/**
	 * The cast is unchecked; the result type depends on what SingleObjectHandler produces for
	 * requiredType.
	 */
	@SuppressWarnings("unchecked")
	public <T> T queryForObject(String sql, Class<T> requiredType) {
		return (T) query(sql, new SingleObjectHandler(requiredType));
	}
	
	@SuppressWarnings("unchecked")
	public <T> T queryForObject(SqlBuilder sb, Class<T> requiredType) {
		return (T) query(sb, new SingleObjectHandler(requiredType));
	}
	
	@SuppressWarnings("unchecked")
	public <T> T queryForObject(String sql, Class<T> requiredType, Object[] params) {
		return (T) query(sql, new SingleObjectHandler(requiredType), params);
	}
	
	public Integer queryForInt(String sql) {
		return queryForObject(sql, Integer.class);
	}

	public Long queryForLong(String sql) {
		return queryForObject(sql, Long.class);
	}

	public Double queryForDouble(String sql) {
		return queryForObject(sql, Double.class);
	}

	public String queryForString(String sql) {
		return queryForObject(sql, String.class);
	}
	
	public Integer queryForInt(SqlBuilder sb) {
		return queryForObject(sb, Integer.class);
	}

	public Long queryForLong(SqlBuilder sb) {
		return queryForObject(sb, Long.class);
	}

	public Double queryForDouble(SqlBuilder sb) {
		return queryForObject(sb, Double.class);
	}

	public Date queryForDate(SqlBuilder sb) {
		return queryForObject(sb, Date.class);
	}

	public Calendar queryForTime(SqlBuilder sb) {
		return queryForObject(sb, Calendar.class);
	}
	
	/**
	 * MapHandler returns only the first row as a column-to-value map, or null when there are no
	 * rows.
	 */
	public Map<String, Object> queryForMap(String sql) {
		return query(sql, new MapHandler());
	}
	
	public Map<String, Object> queryForMap(SqlBuilder sb) {
		return query(sb, new MapHandler());
	}
	
	public List<Map<String, Object>> queryForMapList(SqlBuilder sb) {
		return query(sb, new MapListHandler());
	}

	public List<Map<String, Object>> queryForMapList(String sql) {
		return query(sql, new MapListHandler());
	}

	/**
	 * Each row becomes an Object[] in column order.
	 */
	public List<Object[]> queryForArrayList(SqlBuilder sb) {
		return query(sb, new ArrayListHandler());
	}

	public List<Object[]> queryForArrayList(String sql) {
		return query(sql, new ArrayListHandler());
	}

	public <T> List<T> queryForBeanList(SqlBuilder sb, Class<T> requiredType) {
		return query(sb, new BeanListHandler<T>(requiredType));
	}

	/**
	 * Guards every update: rejects it when the store is not open or its effective mode is
	 * READ_ONLY.
	 */
	void checkWritable() {
		if (isClosed() || isReadOnly())
			throw new DatabaseException("Invalid database connection! The connection is read only or connection is closed.");
	}
	
	/**
	 * Execute an update query on the database.
	 * 
	 * @param sql
	 *            The sql query to issue.
	 */
	public void update(String sql) {
		update(sql, new Object[] {});
	}
	
	public void update(String sql, Object[] params) {
		// The check runs before logging, so rejected updates are never logged as executing.
		checkWritable();
		
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer()
			.append("Executing update query[ ")
			.append(sql)
			.append("] on database: ")
			.append(this);
			
			if (params != null) {
				sb.append("\n\tParams: \n\t\t");
				for (Object each: params) {
					sb.append(each).append(", ");
				}
			}
			logger.debug(sb.toString());
		}

		QueryRunner runner = new QueryRunner();
		try {
			// The affected-row count is discarded.
			runner.update(connection, sql, params);
		} catch (SQLException e) {
			throw new DatabaseException("Failed executing update sql [" + sql + "] on database " + this, e);
		} 
	}
	
	public void update(SqlBuilder sb) {
		update(sb.toSqlString(), sb.getParams());
	}

	public void beginTransaction() {
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}
	
	/**
	 * Unlike the other methods, this lets SQLException through unwrapped; auto-commit is switched
	 * back on even when the commit fails.
	 */
	public void commit() throws SQLException {
		try {
			connection.commit();
		} finally {
			connection.setAutoCommit(true);
		}
	}
	
	public void rollback() {
		try {
			connection.rollback();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}
	
	/**
	 * @return Whether the connection has been closed.
	 */
	public boolean isClosed() {
		try {
			return connection == null || connection.isClosed();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Held only between a successful getLock in open and the next close.
	 */
	private Lock lock = null;
	
	/**
	 * Starts as READ_ONLY and is set by open; getLock, getUrl, isReadOnly and checkWritable all
	 * read it.
	 */
	private Mode mode = Mode.READ_ONLY;
	
	/**
	 * Reads the mode field, not a parameter, so open must set the field before calling this.
	 */
	protected Lock getLock() {
		File dir = getLockDir();
		if (logger.isDebugEnabled()) {
			logger.debug("Getting lock - " + dir + ":" + mode);
		}
		if (mode == Mode.READ_ONLY) {
			return LockUtils.lockForRead(dir);
		} 
		return LockUtils.lockForWrite(dir);
	}
	
	protected File getLockDir() {
		return getDbDir();
	}
	
	/**
	 * Caller label recorded in ConnectionCache; kept so close removes an entry with the same
	 * label.
	 */
	private String method = ""; 
	
	public enum Mode {
		READ_ONLY, READ_WRITE
	}
	
	public void open(Mode mode) {
		open(mode, "DbStore::open");
	}
	
	
	/**
	 * Effective mode: a missing database file gives READ_WRITE plus createDb. An existing file
	 * opened READ_ONLY with no "<name>.lock.db" beside it stays READ_ONLY. Every other case is
	 * READ_WRITE, so a READ_ONLY request is raised when that lock file exists.
	 */
	public void open(Mode mode, String method) {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying opening the database " + this + " ...");
		}
		
		// These checks sit outside the try, so opening twice throws IllegalStateException without
		// closing the first open.
		Preconditions.checkState(connection == null);
		Preconditions.checkState(lock == null);
		
		this.method = method;
		
		try {
			// Registered before any lock is taken, so a failure below can include this and other
			// users in its message.
			ConnectionCache.INSTANCE.put(dbDir.getAbsolutePath(), mode, method);
			
			if (!exists()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Database doesn't exist, creating database " + this + " and opening with READ_WRITE mode");
				}
	
				// Set first because getLock and getUrl both read the field.
				this.mode = Mode.READ_WRITE;
				lock = getLock();
				connection = getConnection(getUrl());
				createDb();
			} else {
				File lockFile = new File(getDbDir(), getDbName() + ".lock.db");
				if (mode == Mode.READ_ONLY && !lockFile.exists()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Opening database " + this + " in READ_ONLY mode");
					}
	
					this.mode = Mode.READ_ONLY;
					lock = getLock();
					connection = getConnection(getUrl());
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Opening database " + this + " in READ_WRITE mode ...");
					}
	
					this.mode = Mode.READ_WRITE;
					lock = getLock();
					connection = getConnection(getUrl());
				}
			}
		} catch (Throwable e) {
			close();
			throw new DatabaseException("Open database [" + dbDir.getAbsolutePath() + "] failed. "
					+ "Database status [" + ConnectionCache.INSTANCE.dump(dbDir.getAbsolutePath()) 
					+ "].", e);
		}
		
	}
	
	/**
	 * Works when nothing is open: closeQuietly accepts a null connection and the lock is released
	 * only if held. The finally releases the lock even if the cache removal throws. The mode field
	 * is left unchanged.
	 */
	public void close() {
		if (logger.isDebugEnabled()) {
			logger.debug("Closing database " + this + " and releasing lock");
		}

		try {
			DbUtils.closeQuietly(connection);
			connection = null;
			ConnectionCache.INSTANCE.remove(dbDir.getAbsolutePath(), mode, method);
		} finally {
			if (lock != null) {
				lock.unlock();
				lock = null;
			}
		}
	}
	
	protected Connection getConnection(String url) {
		if (logger.isDebugEnabled()) {
			logger.debug("Getting connection, url: " + url);
		}
		return ConnectionManager.INSTANCE.getConnection(url);
	}
	
	protected String getUrl() {
		// Example: dbDir "C:\data" and name "stats" give "jdbc:h2:C:/data/stats;MV_STORE=FALSE",
		// plus ";ACCESS_MODE_DATA=r" in READ_ONLY. Disabling MV_STORE uses H2's page-store format,
		// whose file ends in ".h2.db" as getDbFile expects.
		String url = "jdbc:h2:" + getDbPath() + ";MV_STORE=FALSE";
		url = StringUtils.replace(url, "\\", "/");
		if (isReadOnly()) {
			url += ";ACCESS_MODE_DATA=r";
		}
		return url;
	}
	
	public String getDbPath() {
		return new File(dbDir, getDbName()).getAbsolutePath();
	}
	
	/**
	 * exists() checks this file to decide whether open must create the database.
	 */
	public File getDbFile() {
		return new File(getDbPath() + ".h2.db");
	}
	
	public boolean exists() {
		File file = getDbFile();
		return file.exists();
	}
	
	public boolean isReadOnly() {
		return mode == Mode.READ_ONLY;
	}

	public File getDbDir() {
		return dbDir;
	}

	/**
	 * @return the connection, or null if the database is not open
	 */
	public Connection getConnection() {
		return connection;
	}
	
	public Mode getMode() {
		return mode;
	}
	
	/**
	 * Used in every log and error message, so it names the database file, not the directory.
	 */
	@Override
	public String toString() {
		return getDbFile().getAbsolutePath();
	}

}
