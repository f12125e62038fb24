/*
 * A statistics renderer for this category whose setup is read from resources found next to its own
 * class.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class BugStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public BugStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(BugStatsRenderer.class);
	}
	
}
