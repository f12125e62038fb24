/*
 * A stats table renderer configured only through initFromClassResource with MSTestSummaryRenderer;
 * nothing else is changed from StatsTableRenderer.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class MSTestSummaryRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public MSTestSummaryRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(MSTestSummaryRenderer.class);
	}

}
