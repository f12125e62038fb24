/*
 * Statistics renderer that adds no logic: after the base constructor runs, initFromClassResource
 * loads its setup from resources tied to EMMAStatsRenderer.
 */
package com.welremex.quickbuild.plugin.report.emma.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class EMMAStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public EMMAStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(EMMAStatsRenderer.class);
	}

}
