/*
 * Statistics renderer for one report category, set up by initFromClassResource keyed to
 * MBStatsRenderer.class.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class MBStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public MBStatsRenderer(ReportCategory category) {
		super(category);
		// Runs after the parent has taken the category and uses this subclass as the resource key.
		initFromClassResource(MBStatsRenderer.class);
	}
	
}
