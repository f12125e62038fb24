package com.welremex.quickbuild.plugin.report.nunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

/**
 * Statistics of the NUnit results over builds. Settings are read from NUnitStatsRenderer.xml.
 */
public class NUnitStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public NUnitStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(NUnitStatsRenderer.class);
	}
}
