/*
 * Stats-table renderer configured from resources of CoverageOverviewRenderer. Because init names
 * this class explicitly, a subclass would still load these same resources.
 */
package com.welremex.quickbuild.plugin.report.jacoco.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class CoverageOverviewRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public CoverageOverviewRenderer(ReportCategory category) {
		super(category);
		init();
	}
	
	protected void init() {
		this.initFromClassResource(CoverageOverviewRenderer.class);
	}
}
