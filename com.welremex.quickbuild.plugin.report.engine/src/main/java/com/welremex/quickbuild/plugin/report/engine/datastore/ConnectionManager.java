/*
 * Loads the H2 JDBC driver once, when the enum instance is created. It then hands out
 * DriverManager connections for a URL with fixed credentials, turning SQL failures into
 * DatabaseException.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public enum ConnectionManager {
	INSTANCE;

	ConnectionManager() {
		try {
			// A missing driver fails the enum's initialization, so every later use of INSTANCE
			// fails too.
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}		
	}

	public Connection getConnection(String url) {
		try {
			return DriverManager.getConnection(url, "sa", "");
		} catch (SQLException e) {
			throw new DatabaseException(
					"Unable to get connection from database url: " + url, e);
		}
	}
}
