/*
 * Builds a statistics renderer for a report category, then calls the inherited
 * initFromClassResource with this class, not the base class, as its argument.
 */
package com.welremex.quickbuild.plugin.report.cobertura.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class CoberturaStatsRenderer extends StatisticsRenderer {
	private static final long serialVersionUID = 1L;

	public CoberturaStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CoberturaStatsRenderer.class);
	}

}
