/*
 * Statistics renderer for the Clover report category; its setup comes from initFromClassResource
 * using resources tied to this class, adding no logic.
 */
package com.welremex.quickbuild.plugin.report.clover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class CloverStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public CloverStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CloverStatsRenderer.class);
	}	
}
