/*
 * Statistics renderer for NCover, configured only from the resource tied to this class, with no
 * other overrides.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class NCoverStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public NCoverStatsRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(NCoverStatsRenderer.class);
	}
}
