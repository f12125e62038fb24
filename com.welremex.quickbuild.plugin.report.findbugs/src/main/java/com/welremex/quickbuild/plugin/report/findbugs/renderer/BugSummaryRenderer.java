/*
 * A stats-table renderer for this category whose setup is read from resources found next to its
 * own class.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class BugSummaryRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public BugSummaryRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(BugSummaryRenderer.class);
	}
	
}
