/*
 * Editable aggregation for FindBugs reports that sums ten stats columns, from violations to
 * notFixed, over the aggregated configurations. Its category is looked up from FindbugsPlugin
 * through ReportHelper.
 */
package com.welremex.quickbuild.plugin.report.findbugs.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.findbugs.FindbugsPlugin;

@Editable(name="Findbugs Report", description="Define aggregation for Findbugs reports.")
public class FindBugsAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		// Looked up on each call, so the aggregator holds no category of its own.
		return ReportHelper.getCategory(FindbugsPlugin.class);
	}

	/**
	 * Stats report columns summed over the aggregated configurations; the same columns
	 * FindbugsPublisher writes.
	 */
	@Override
	protected String[] getAggregateColumns() {
		return new String[]{"violations", "highs", "mediums", "normals", "lows", "classes", "codeSize", "added", "fixed", "notFixed"};
	}
}
