/*
 * Stats-table renderer used as the dashboard's summary module. Its setup comes from
 * initFromClassResource, keyed by this class and called from the constructor.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class XUnitSummaryRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public XUnitSummaryRenderer(ReportCategory category) {
		super(category);
		onInitialize();

	}

	@Override
	protected void onInitialize() {
		initFromClassResource(XUnitSummaryRenderer.class);
	}
}
