/*
 * Test renderer set up from its class resource, with a MethodDetailsColumn added afterwards so
 * that each row shows the full method details panel.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.AbstractTestRenderer;

public class FailedMethodsRenderer extends AbstractTestRenderer{
	private static final long serialVersionUID = 1L;

	public FailedMethodsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FailedMethodsRenderer.class);
		addColumn(new MethodDetailsColumn(this));
	}

}
