/*
 * Stats table renderer built from the category and then configured from the class resource that
 * initFromClassResource looks up for this class.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class JUnitSummaryRenderer extends StatsTableRenderer {
	
	private static final long serialVersionUID = 1L;

	public JUnitSummaryRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(JUnitSummaryRenderer.class);
	}

}
