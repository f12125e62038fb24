/*
 * Stats-table renderer for the Clover report category; initFromClassResource sets it up from
 * resources tied to this class, with nothing else added.
 */
package com.welremex.quickbuild.plugin.report.clover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class CoverageOverviewRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public CoverageOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CoverageOverviewRenderer.class);
	}
}
