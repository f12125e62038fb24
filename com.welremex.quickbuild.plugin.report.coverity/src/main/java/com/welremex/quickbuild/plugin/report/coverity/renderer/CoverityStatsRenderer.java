package com.welremex.quickbuild.plugin.report.coverity.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

/**
 * Statistics of the Coverity issues of each build (occurrences, added, fixed and not fixed issues). Settings are read from CoverityStatsRenderer.xml.
 */
public class CoverityStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public CoverityStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CoverityStatsRenderer.class);
	}
}
