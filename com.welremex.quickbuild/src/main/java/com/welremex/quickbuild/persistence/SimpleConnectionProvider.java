/*
 * configure is called once with the configuration map: it loads the driver class, checks the URL,
 * and keeps the driver properties, isolation level and auto-commit flag in fields. getConnection
 * then uses those fields to open a fresh DriverManager connection each time, and closeConnection
 * closes it outright. configure has to run before getConnection, because the URL and properties
 * are only set there.
 */
package com.welremex.quickbuild.persistence;

import com.welremex.quickbuild.util.HibernateUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Environment;
import org.hibernate.engine.jdbc.connections.internal.ConnectionProviderInitiator;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.UnknownUnwrapTypeException;
import org.hibernate.service.spi.Configurable;

/**
 * Opens a new JDBC connection for every request and closes it when it is given back, with no
 * pool. Used by the boot actions (export, import, migration), which run once and must leave no
 * pooled connections or pool threads behind.
 */
public class SimpleConnectionProvider implements ConnectionProvider, Configurable {

	private static final long serialVersionUID = 1L;

	private String url;
	
	private Properties connectionProps;
	
	private Integer isolation;
	
	private boolean autocommit;
	
	@SuppressWarnings("rawtypes")
	@Override
	public void configure(Map configurationValues) {
		String driverClass = (String) configurationValues.get(HibernateUtils.DRIVER_PROPNAME);
		if (driverClass != null) {
			try {
				Class.forName(driverClass.trim());
			} catch (ClassNotFoundException e) {
				throw new HibernateException("JDBC driver class not found: " + driverClass, e);
			}
		}
		
		// A missing URL fails configuration at once, not at the first connection.
		url = (String) configurationValues.get(HibernateUtils.URL_PROPNAME);
		if (url == null)
			throw new HibernateException("JDBC URL was not specified by property " + HibernateUtils.URL_PROPNAME);
		url = url.trim();
		
		// hibernate.connection.* properties other than the ones handled here go to the driver,
		// as with Hibernate's own providers.
		connectionProps = new Properties();
		// The generic connection properties are copied first, so the user and password set below
		// replace any entries of the same name.
		connectionProps.putAll(ConnectionProviderInitiator.getConnectionProperties(configurationValues));
		Object user = configurationValues.get(HibernateUtils.USER_PROPNAME);
		if (user != null)
			connectionProps.setProperty("user", user.toString());
		Object password = configurationValues.get(HibernateUtils.PASSWORD_PROPNAME);
		if (password != null)
			connectionProps.setProperty("password", password.toString());
		
		Object isolationValue = configurationValues.get(Environment.ISOLATION);
		// Isolation is read as an integer JDBC level, for example "2" for
		// Connection.TRANSACTION_READ_COMMITTED, and text that is not a number makes
		// Integer.valueOf throw. An empty or absent value leaves it null, and the driver default
		// stays.
		if (isolationValue != null && isolationValue.toString().trim().length() != 0)
			isolation = Integer.valueOf(isolationValue.toString().trim());
		
		Object autocommitValue = configurationValues.get(Environment.AUTOCOMMIT);
		// An absent value means auto-commit false; only text Boolean.valueOf reads as true turns
		// it on.
		autocommit = autocommitValue != null && Boolean.valueOf(autocommitValue.toString().trim());
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = DriverManager.getConnection(url, connectionProps);
		if (isolation != null)
			connection.setTransactionIsolation(isolation);
		// Auto-commit is changed only when the driver's default differs from the configured value.
		if (connection.getAutoCommit() != autocommit)
			connection.setAutoCommit(autocommit);
		return connection;
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {
		conn.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return false;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean isUnwrappableAs(Class unwrapType) {
		// Matches ConnectionProvider itself, or SimpleConnectionProvider and its subclasses;
		// unwrap returns this instance for those and throws UnknownUnwrapTypeException otherwise.
		return ConnectionProvider.class.equals(unwrapType) 
				|| SimpleConnectionProvider.class.isAssignableFrom(unwrapType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T unwrap(Class<T> unwrapType) {
		if (isUnwrappableAs(unwrapType))
			return (T) this;
		else
			throw new UnknownUnwrapTypeException(unwrapType);
	}

}
