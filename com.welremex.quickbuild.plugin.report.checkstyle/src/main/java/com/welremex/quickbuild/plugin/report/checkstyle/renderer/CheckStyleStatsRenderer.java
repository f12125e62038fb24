package com.welremex.quickbuild.plugin.report.checkstyle.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class CheckStyleStatsRenderer extends StatisticsRenderer {
	private static final long serialVersionUID = 1L;

	public CheckStyleStatsRenderer(ReportCategory category) {
		super(category);
		// Statistics layout is read from resources next to this class.
		initFromClassResource(CheckStyleStatsRenderer.class);
	}
}
