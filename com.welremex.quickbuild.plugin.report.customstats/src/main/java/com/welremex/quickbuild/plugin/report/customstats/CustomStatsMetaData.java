/*
 * Fixed report metadata with three columns in this order: a build id, an indicator name and a
 * double value, so each row stores one indicator reading for one build.
 */
package com.welremex.quickbuild.plugin.report.customstats;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.DoubleType;
import com.welremex.quickbuild.plugin.report.engine.datatype.IdType;
import com.welremex.quickbuild.plugin.report.engine.datatype.StringType;

public class CustomStatsMetaData extends ReportMetaData {
	
	private static final long serialVersionUID = 1L;

	private final DataColumn buildIdColumn = new DataColumn("buildId", new IdType(), true);

	private final DataColumn nameColumn = new DataColumn("IND_NAME", new StringType(), true);
	
	private final DataColumn valueColumn = new DataColumn("IND_VALUE", new DoubleType());

	/**
	 * These constants repeat the names passed to nameColumn and valueColumn. Change both places
	 * together.
	 */
	public static final String NAME_COLUMN = "IND_NAME";
	
	public static final String VALUE_COLUMN = "IND_VALUE";
	
	public CustomStatsMetaData() {
		addColumn(buildIdColumn);
		addColumn(nameColumn);
		addColumn(valueColumn);
	}
}
