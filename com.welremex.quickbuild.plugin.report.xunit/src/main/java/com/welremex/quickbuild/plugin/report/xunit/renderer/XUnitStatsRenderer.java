/*
 * Statistics renderer whose whole setup is delegated to the inherited initFromClassResource, keyed
 * by this class and run once from the constructor.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class XUnitStatsRenderer extends StatisticsRenderer {
	
	private static final long serialVersionUID = 1L;
	
	public XUnitStatsRenderer(ReportCategory category) {
		super(category);
		onInitialize();
	}
	
	@Override
	protected void onInitialize() {
		initFromClassResource(XUnitStatsRenderer.class);
	}
}
