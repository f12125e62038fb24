/*
 * Builds a stats table renderer for a report category, then calls the inherited
 * initFromClassResource with this class, not the base class, as its argument.
 */
package com.welremex.quickbuild.plugin.report.cobertura.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class OverviewRenderer extends StatsTableRenderer {
	private static final long serialVersionUID = 1L;

	public OverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(OverviewRenderer.class);
	}

}
