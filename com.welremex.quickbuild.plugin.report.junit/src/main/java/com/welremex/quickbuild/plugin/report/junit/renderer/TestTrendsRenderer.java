/*
 * Composite renderer made of child renderers whose setup is read from the class resource that
 * initFromClassResource loads for TestTrendsRenderer.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;

public class TestTrendsRenderer extends CompositeRenderer {

	private static final long serialVersionUID = 1L;

	public TestTrendsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TestTrendsRenderer.class);
	}	
}
