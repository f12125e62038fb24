/*
 * Data report of type UNPROCESSED, always built on a new UnProcessedReportMeta.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

public class UnProcessedReport extends DataReport {
	private static final long serialVersionUID = 1L;

	public UnProcessedReport() {
		super(new UnProcessedReportMeta());
	}

	@Override
	public String getType() {
		return "UNPROCESSED";
	}
}
