/*
 * Fixed metadata for the BUILD-group report named unprocessed, with one column each for the report
 * set, file name, content and reason.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

public class UnProcessedReportMeta extends ReportMetaData {
	private static final long serialVersionUID = 1L;
	public static final String REPORT_SET = "REPORT_SET";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String CONTENT = "CONTENT";
	public static final String REASON = "REASON";

	public static final String REPORT_NAME = "unprocessed";

	public UnProcessedReportMeta() {
		setGroup(ReportGroup.BUILD);
		setReportName(REPORT_NAME);

		// REPORT_SET and FILE_NAME are the key columns; the CONTENT and REASON columns are CLOBs.
		addColumn(new DataColumn(REPORT_SET, DataTypes.STRING, true));
		addColumn(new DataColumn(FILE_NAME, DataTypes.STRING, true));
		addColumn(new DataColumn(CONTENT, DataTypes.CLOB));
		addColumn(new DataColumn(REASON, DataTypes.CLOB));
		// The init SQL is set only after all four columns have been added.
		setInitSql(getDefaultSql());
	}
}
