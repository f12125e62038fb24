/*
 * Result-set handler that adds one report row per database row to the report given at
 * construction, then returns that report. Only columns the report metadata declares are copied,
 * and each value is converted by its column's DataType.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

public class DataReportMapper implements ResultSetHandler<DataReport> {
	protected final DataReport report;

	public DataReportMapper(DataReport report) {
		this.report = report;
	}

	@Override
	public DataReport handle(ResultSet rs) throws SQLException {
		// An empty result set adds nothing and still returns the report.
		while (rs.next()) {
			DataRow row = report.addRow();
			extractRow(row, rs);
		}

		return report;
	}

	public void extractRow(DataRow row, ResultSet rs) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		ReportMetaData meta = row.getReport().getMeta();
		int count = rsmd.getColumnCount();

		for (int i = 1; i <= count; i++) {
			String columnName = rsmd.getColumnName(i);
			// Result columns the metadata does not know, such as extra joined columns, are skipped
			// silently.
			if (meta.hasColumn(columnName)) {
				DataType dataType = meta.getColumn(columnName).getDataType();
				row.setValue(columnName, dataType.fromDbObject(rs, columnName));
			}
		}
	}
}
