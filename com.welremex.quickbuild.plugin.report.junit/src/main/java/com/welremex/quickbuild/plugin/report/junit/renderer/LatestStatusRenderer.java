/*
 * Gives the shared xunit LatestStatusRenderer this package's name and adds nothing beyond passing
 * the category to it.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class LatestStatusRenderer extends com.welremex.quickbuild.plugin.report.engine.renderer.xunit.LatestStatusRenderer {
	
	private static final long serialVersionUID = 1L;

	public LatestStatusRenderer(ReportCategory category) {
		super(category);
	}

}
