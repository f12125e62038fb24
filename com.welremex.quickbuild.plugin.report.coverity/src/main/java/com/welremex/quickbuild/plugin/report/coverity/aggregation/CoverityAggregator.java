/*
 * Aggregates Coverity reports across builds and appears as Coverity Report in the editor. It finds
 * its category through ReportHelper by the CoverityPlugin class, the same lookup CoverityPublisher
 * uses. The plugin's stats tab accepts only aggregations of exactly this class.
 */
package com.welremex.quickbuild.plugin.report.coverity.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.coverity.CoverityPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

@Editable(name="Coverity Report")
public class CoverityAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(CoverityPlugin.class);
	}

}
