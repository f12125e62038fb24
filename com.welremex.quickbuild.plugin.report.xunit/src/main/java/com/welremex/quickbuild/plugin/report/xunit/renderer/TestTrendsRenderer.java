/*
 * Composite renderer for test trends whose whole setup comes from the inherited
 * initFromClassResource, keyed by this class and run once from the constructor.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;

public class TestTrendsRenderer extends CompositeRenderer {
	
	private static final long serialVersionUID = 1L;
	
	public TestTrendsRenderer(ReportCategory category) {
		super(category);
		onInitialize();
	}
	
	@Override
	protected void onInitialize() {
		initFromClassResource(TestTrendsRenderer.class);
	}
}
