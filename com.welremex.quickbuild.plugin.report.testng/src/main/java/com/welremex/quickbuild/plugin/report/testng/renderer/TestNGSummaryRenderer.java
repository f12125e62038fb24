/*
 * Stats table renderer configured from its class resource after the base constructor runs, with no
 * other behavior of its own.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class TestNGSummaryRenderer extends StatsTableRenderer {
	private static final long serialVersionUID = 1L;

	public TestNGSummaryRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TestNGSummaryRenderer.class);
	}

}
