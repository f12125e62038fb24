/*
 * Statistics renderer for a report category, with its setup read from resources tied to this
 * class.
 */
package com.welremex.quickbuild.plugin.report.tap.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class TapStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public TapStatsRenderer(ReportCategory category) {
		super(category);
		// A literal class keeps subclasses on these resources, not their own.
		initFromClassResource(TapStatsRenderer.class);
	}

}
