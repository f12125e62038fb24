/*
 * Aggregator listed as "PMD Report" in editors. It resolves its category by looking up the one
 * registered for PMDPlugin, so it shares report data with the PMD publisher and aggregation tabs.
 */
package com.welremex.quickbuild.plugin.report.pmd.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.pmd.PMDPlugin;

@Editable(name="PMD Report")
public class PMDAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(PMDPlugin.class);
	}

}
