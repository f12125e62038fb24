/*
 * Summary table by test: the base constructor loads its class resource first, then this class
 * loads its own.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class ByTestRenderer extends AbstractSummaryRenderer {
	private static final long serialVersionUID = 1L;

	public ByTestRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByTestRenderer.class);
	}

}
