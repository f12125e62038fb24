/*
 * Statistics renderer configured from resources of its runtime class, which init loads right after
 * the superclass constructor.
 */
package com.welremex.quickbuild.plugin.report.jacoco.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

public class JacocoStatisticsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public JacocoStatisticsRenderer(ReportCategory category) {
		super(category);
		init();
	}
	
	protected void init() {
		initFromClassResource(getClass());
	}
}
