package com.welremex.quickbuild.plugin.report.coverity.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

/**
 * Summary of the Coverity issues of a build by status. Settings are read from CoveritySummaryRenderer.xml.
 */
public class CoveritySummaryRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public CoveritySummaryRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CoveritySummaryRenderer.class);
	}
}
