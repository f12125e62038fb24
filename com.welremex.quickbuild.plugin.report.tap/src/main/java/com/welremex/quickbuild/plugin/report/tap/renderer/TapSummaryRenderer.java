/*
 * Statistics table renderer for a report category, configured from resources located by this
 * class.
 */
package com.welremex.quickbuild.plugin.report.tap.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class TapSummaryRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public TapSummaryRenderer(ReportCategory category) {
		super(category);
		// Using the literal class keeps subclasses on this class's resources.
		initFromClassResource(TapSummaryRenderer.class);
	}

}
