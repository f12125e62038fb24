/*
 * Fills the build history table for the current configuration. It finds the builds inside the
 * context's date range, reverses the list that the lookup returns, and converts each build into a
 * row of a DataReport shaped by the renderer's meta data. Two Bean2ReportProcessor rules set the
 * columns: buildId is copied from the build's id, and status is computed from the build's status
 * enum. Any conversion error is rethrown as a ReportException.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.buildhistory;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.generator.bean.Bean2ReportExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.generator.bean.Bean2ReportProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.bean.Bean2ReportRule;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.DateRange;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.model.IModel;

public class BuildHistoryPanel extends TableReportPanel {

	private static final long serialVersionUID = 1L;

	public BuildHistoryPanel(String id, BuildHistoryRenderer renderer, IModel context) {
		super(id, renderer, context);
	}
	

	public DataReport loadReport() {
		DataReport report = new DataReport(getRenderer().getMeta());
		
		DateRange dateRange = getContext().getDateRange();
		// Collections.reverse below works in place, so this list must be mutable.
		List<BuildFragment> builds = ReportUtils.findBuilds(Context.getConfiguration().getId(), dateRange, false);
		Collections.reverse(builds);
		Bean2ReportProcessor beanProcessor = new Bean2ReportProcessor();
		beanProcessor.addRule(new Bean2ReportRule("buildId", "id"));
		// Evaluated per build against the bound source: status is true only when the status
		// ordinal is 0, otherwise false.
		beanProcessor.addRule(new Bean2ReportExpressionRule("status", "if (source.status.ordinal() == 0) return true; else return false;"));

		try {
			// The cause is kept when a failure is wrapped, so the original error stays visible in
			// the ReportException.
			beanProcessor.convert(builds, report);
		} catch (Exception e) {
			throw new ReportException("Convert build to build report failed.", e);
		}
		
		return report;
	}
}
