/*
 * Data report over the fixed custom stats metadata.
 */
package com.welremex.quickbuild.plugin.report.customstats;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;

public class CustomStatsReport extends DataReport {

	private static final long serialVersionUID = 1L;

	public CustomStatsReport(CustomStatsMetaData meta) {
		super(meta);
	}

	
}
