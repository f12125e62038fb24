/*
 * Test renderer that first configures itself from a resource keyed by this class and then appends
 * one TestDetailsColumn, whose cells are TestDetailsColumnPanel instances.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.AbstractTestRenderer;

public class FailedTestRenderer extends AbstractTestRenderer {

	private static final long serialVersionUID = 1L;

	public FailedTestRenderer(ReportCategory category) {
		super(category);
		onInitialize();
	}

	@Override
	protected void onInitialize() {
		initFromClassResource(FailedTestRenderer.class);
		// The column is added after the resource-based setup.
		addColumn(new TestDetailsColumn(this));
	}

}
