/*
 * Statistics renderer for a report category whose settings come from resources tied to this class,
 * loaded after the base constructor.
 */
package com.welremex.quickbuild.plugin.report.fxcop.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class FxcopStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public FxcopStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FxcopStatsRenderer.class);
	}

}
