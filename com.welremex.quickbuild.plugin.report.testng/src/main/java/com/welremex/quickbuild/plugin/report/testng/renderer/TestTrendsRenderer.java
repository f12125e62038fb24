/*
 * Composite renderer configured from its class resource after the base constructor runs, with no
 * behavior of its own.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;

public class TestTrendsRenderer extends CompositeRenderer {
	private static final long serialVersionUID = 1L;

	public TestTrendsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TestTrendsRenderer.class);
	}

}
