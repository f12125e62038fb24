/*
 * Statistics renderer whose settings come from the JUnitStatsRenderer class resource, which is
 * loaded once the category is handed to the base class.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class JUnitStatsRenderer extends StatisticsRenderer {
	
	private static final long serialVersionUID = 1L;

	public JUnitStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(JUnitStatsRenderer.class);
	}
}
