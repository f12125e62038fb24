package com.welremex.quickbuild.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.model.Setting;

/**
 * Plain JDBC access to the database configured in conf/hibernate.properties, for work done 
 * before or outside of the Hibernate session factory (schema creation, data version check).
 */
public class DbUtils {

	private static final String SETTING_TABLE = "QB_SETTING";
	
	private static String getUrl() {
		String url = HibernateUtils.loadProps().getProperty(HibernateUtils.URL_PROPNAME);
		return url != null? url.trim(): "";
	}
	
	public static boolean isH2() {
		return getUrl().startsWith("jdbc:h2:");
	}
	
	public static boolean isMySQL() {
		return getUrl().startsWith("jdbc:mysql:") || getUrl().startsWith("jdbc:mariadb:");
	}
	
	public static boolean isPostgreSQL() {
		return getUrl().startsWith("jdbc:postgresql:");
	}
	
	private static Connection getConnection() throws SQLException {
		Properties props = HibernateUtils.loadProps();
		String driverClass = props.getProperty(HibernateUtils.DRIVER_PROPNAME);
		if (StringUtils.isNotBlank(driverClass)) {
			try {
				Class.forName(driverClass.trim());
			} catch (ClassNotFoundException e) {
				throw new QuickbuildException("JDBC driver class not found: " + driverClass, e);
			}
		}
		Properties connectionProps = new Properties();
		String user = props.getProperty(HibernateUtils.USER_PROPNAME);
		if (user != null)
			connectionProps.setProperty("user", user);
		String password = props.getProperty(HibernateUtils.PASSWORD_PROPNAME);
		if (password != null)
			connectionProps.setProperty("password", password);
		return DriverManager.getConnection(getUrl(), connectionProps);
	}
	
	private static boolean tableExists(Connection connection, String tableName) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		// Unquoted names are stored upper case by most databases, but lower case by PostgreSQL.
		for (String name: new String[]{tableName, tableName.toLowerCase()}) {
			try (ResultSet rs = metaData.getTables(null, null, name, new String[]{"TABLE"})) {
				while (rs.next()) {
					if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME")))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Get version of data stored in the database.
	 * 
	 * @return
	 * 			data version stored in the setting row with id {@link Setting#DATA_VERSION_ID}, or 
	 * 			<tt>null</tt> if the database holds no schema or no data version yet
	 */
	public static String getDataVersion() {
		try (Connection connection = getConnection()) {
			if (!tableExists(connection, SETTING_TABLE))
				return null;
			try (PreparedStatement stmt = connection.prepareStatement(
					"select QB_OBJECT from " + SETTING_TABLE + " where QB_ID=?")) {
				stmt.setLong(1, Setting.DATA_VERSION_ID);
				try (ResultSet rs = stmt.executeQuery()) {
					if (!rs.next())
						return null;
					// The object is stored by Hibernate as a Java-serialized blob.
					Blob blob = rs.getBlob(1);
					if (blob == null)
						return null;
					try (InputStream is = blob.getBinaryStream(); ObjectInputStream ois = new ObjectInputStream(is)) {
						Object version = ois.readObject();
						return version != null? String.valueOf(version).trim(): null;
					} catch (IOException | ClassNotFoundException e) {
						throw new QuickbuildException("Unable to read data version from database", e);
					}
				}
			}
		} catch (SQLException e) {
			throw new QuickbuildException("Unable to read data version from database", e);
		}
	}
	
	/**
	 * Execute specified sql statements one by one over a single connection. Blank statements are
	 * skipped and a trailing statement delimiter is removed.
	 */
	public static void execute(List<String> sqls) {
		try (Connection connection = getConnection()) {
			boolean autoCommit = connection.getAutoCommit();
			try (Statement stmt = connection.createStatement()) {
				for (String sql: sqls) {
					sql = sql.trim();
					if (sql.endsWith(";"))
						sql = sql.substring(0, sql.length()-1).trim();
					if (sql.length() == 0)
						continue;
					try {
						stmt.execute(sql);
					} catch (SQLException e) {
						throw new QuickbuildException("Error executing sql: " + sql, e);
					}
				}
			}
			if (!autoCommit)
				connection.commit();
		} catch (SQLException e) {
			throw new QuickbuildException("Error executing sqls", e);
		}
	}
	
}
