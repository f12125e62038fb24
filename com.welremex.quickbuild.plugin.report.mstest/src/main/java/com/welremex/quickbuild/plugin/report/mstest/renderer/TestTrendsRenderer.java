/*
 * A composite renderer configured only through initFromClassResource with TestTrendsRenderer;
 * nothing else is changed from CompositeRenderer.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;

public class TestTrendsRenderer extends CompositeRenderer {

	private static final long serialVersionUID = 1L;

	public TestTrendsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TestTrendsRenderer.class);
	}

}
