package com.welremex.quickbuild.plugin.report.nunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

/**
 * Summary table of the NUnit results of a build. Settings are read from NUnitSummaryRenderer.xml.
 */
public class NUnitSummaryRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public NUnitSummaryRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(NUnitSummaryRenderer.class);
	}
}
