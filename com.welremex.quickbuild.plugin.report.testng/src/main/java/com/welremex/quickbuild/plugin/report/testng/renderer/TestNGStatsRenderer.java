/*
 * Statistics renderer configured from its class resource after the base constructor runs, with no
 * other behavior of its own.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class TestNGStatsRenderer extends StatisticsRenderer {
	private static final long serialVersionUID = 1L;

	public TestNGStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TestNGStatsRenderer.class);
	}
	
}
