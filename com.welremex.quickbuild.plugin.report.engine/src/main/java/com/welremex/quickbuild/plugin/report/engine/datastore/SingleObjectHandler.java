/*
 * Turns a query result into one value for commons-dbutils. Only the first row is read, and it must
 * have exactly one column. With no required type, the raw JDBC object comes back; otherwise the
 * DataType found for that class converts the column, read by its name.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

public class SingleObjectHandler<T> implements ResultSetHandler<T> {
	private Class<T> requiredType;

	/**
	 * Leaves requiredType null, so handle returns the column's raw JDBC object.
	 */
	public SingleObjectHandler() {
	}
	
	public SingleObjectHandler(Class<T> requiredType) {
		this.requiredType = requiredType;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T handle(ResultSet rs) throws SQLException {

		// An empty result gives null rather than an error, and rows after the first are never
		// read.
		if (!rs.next()) {
			return null;
		}

		ResultSetMetaData rsmd = rs.getMetaData();
		int num = rsmd.getColumnCount();
		if (num != 1)
			throw new DatabaseException(
					"Incorrect column count in resultset, expected 1, total "
							+ num);

		if (requiredType == null)
			return (T) rs.getObject(1);
		else {
			DataType dataType = DataTypes.getDataType(requiredType);
			return (T) dataType.fromDbObject(rs, rsmd.getColumnName(1));
		}

	}
}
