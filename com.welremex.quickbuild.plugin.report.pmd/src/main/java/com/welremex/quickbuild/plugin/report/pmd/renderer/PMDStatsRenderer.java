/*
 * Statistics renderer for a PMD report category. Once the StatisticsRenderer constructor has run,
 * it calls initFromClassResource with PMDStatsRenderer.class, so that class serves as the resource
 * source.
 */
package com.welremex.quickbuild.plugin.report.pmd.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class PMDStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public PMDStatsRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(PMDStatsRenderer.class);
	}

}
