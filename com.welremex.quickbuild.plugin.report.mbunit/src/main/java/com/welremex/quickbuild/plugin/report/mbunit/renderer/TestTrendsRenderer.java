/*
 * Composite renderer for one report category, set up by initFromClassResource with
 * TestTrendsRenderer.class.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;

public class TestTrendsRenderer extends CompositeRenderer {

	private static final long serialVersionUID = 1L;

	public TestTrendsRenderer(ReportCategory category) {
		super(category);
		// Runs after the parent has taken the category and uses this subclass as the resource key.
		initFromClassResource(TestTrendsRenderer.class);
	}
	
}
