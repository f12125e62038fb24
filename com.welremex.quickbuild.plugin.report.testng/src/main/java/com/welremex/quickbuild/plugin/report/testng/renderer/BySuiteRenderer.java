/*
 * Summary table by suite: the base constructor loads its class resource first, then this class
 * loads its own.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class BySuiteRenderer extends AbstractSummaryRenderer {
	private static final long serialVersionUID = 1L;

	public BySuiteRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(BySuiteRenderer.class);
	}

}
