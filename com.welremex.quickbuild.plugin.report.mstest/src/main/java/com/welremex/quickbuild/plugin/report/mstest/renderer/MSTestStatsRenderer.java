/*
 * A statistics renderer configured only through initFromClassResource with MSTestStatsRenderer;
 * nothing else is changed from StatisticsRenderer.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class MSTestStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public MSTestStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(MSTestStatsRenderer.class);
	}

}
