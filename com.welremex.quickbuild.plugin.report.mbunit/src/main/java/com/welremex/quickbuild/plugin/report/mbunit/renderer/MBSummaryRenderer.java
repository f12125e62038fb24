/*
 * Stats-table renderer for one report category, set up by initFromClassResource keyed to
 * MBSummaryRenderer.class.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class MBSummaryRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public MBSummaryRenderer(ReportCategory category) {
		super(category);
		// Runs after the parent has taken the category and uses this subclass as the resource key.
		initFromClassResource(MBSummaryRenderer.class);
	}
	
}
