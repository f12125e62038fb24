/*
 * Data provider for issue report tables that adds nothing to ReportDataProvider; it only hands the
 * owning table panel to the parent.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.provider.ReportDataProvider;

public class IssueReportProvider extends ReportDataProvider {

	private static final long serialVersionUID = 1L;

	public IssueReportProvider(TableReportPanel reportPanel) {
		super(reportPanel);
	}

}
