/*
 * A statistics renderer for a report category whose settings are initialised from a class resource
 * tied to CommitStatsRenderer.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

@SuppressWarnings("serial")
public class CommitStatsRenderer extends StatisticsRenderer {

	public CommitStatsRenderer(ReportCategory category) {
		super(category);
		
		initFromClassResource(CommitStatsRenderer.class);
	}

}
