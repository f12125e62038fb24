/*
 * Stats table renderer for a PMD report category. Once the StatsTableRenderer constructor has run,
 * it calls initFromClassResource with PMDSummaryRenderer.class, so that class serves as the
 * resource source.
 */
package com.welremex.quickbuild.plugin.report.pmd.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class PMDSummaryRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public PMDSummaryRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(PMDSummaryRenderer.class);
	}

}
