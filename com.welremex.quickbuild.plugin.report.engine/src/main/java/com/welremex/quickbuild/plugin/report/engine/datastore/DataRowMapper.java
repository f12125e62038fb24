/*
 * Result-set handler that fills the single row given at construction from the first database row.
 * It copies only the columns declared in that row's report metadata, each converted by its
 * DataType.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

public class DataRowMapper implements ResultSetHandler<DataRow> {

	private final DataRow row;

	public DataRowMapper(DataRow row) {
		this(row, null);
	}

	public DataRowMapper(DataRow row, String[] columns) {
		this.row = row;
	}

	@Override
	public DataRow handle(ResultSet rs) throws SQLException {
		// No rows gives null instead of the row; rows after the first are never read.
		if (!rs.next()) {
			return null;
		}

		extractRow(row, rs);
		return row;
	}

	public void extractRow(DataRow row, ResultSet rs) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		ReportMetaData meta = row.getReport().getMeta();
		int count = rsmd.getColumnCount();

		for (int i = 1; i <= count; i++) {
			String columnName = rsmd.getColumnName(i);
			// Columns missing from the report metadata are ignored, so the row keeps its previous
			// values for them.
			if (meta.hasColumn(columnName)) {
				DataType dataType = meta.getColumn(columnName).getDataType();
				row.setValue(columnName, dataType.fromDbObject(rs, columnName));
			}
		}

	}
}
