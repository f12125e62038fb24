/*
 * Stats table renderer for the NCover overview, configured only from the resource tied to this
 * class.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class NCoverOverviewRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public NCoverOverviewRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(NCoverOverviewRenderer.class);
	}
}
