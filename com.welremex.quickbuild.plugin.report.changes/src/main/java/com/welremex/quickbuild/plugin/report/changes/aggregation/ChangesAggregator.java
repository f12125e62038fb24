/*
 * Report aggregator for SCM changes, bound to the category found for ChangesPlugin. Both overrides
 * only call the base class, so overview rows and report sets are handled exactly as
 * ReportAggregator handles them, and any change to that behaviour belongs in these two methods.
 */
package com.welremex.quickbuild.plugin.report.changes.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

@Editable(name="SCM Changes")
public class ChangesAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(ChangesPlugin.class);
	}

	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		super.aggregateOverview(sourceRow, destRow);
	}

	@Override
	public String getReportsets() {
		return super.getReportsets();
	}

}
