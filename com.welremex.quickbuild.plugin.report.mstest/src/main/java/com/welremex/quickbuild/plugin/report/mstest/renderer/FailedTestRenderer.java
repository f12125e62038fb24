/*
 * Renderer for the MSTest failed-tests view, built on AbstractTestRenderer, with settings loaded
 * by initFromClassResource for this class.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.AbstractTestRenderer;

public class FailedTestRenderer extends AbstractTestRenderer {

	private static final long serialVersionUID = 1L;

	public FailedTestRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FailedTestRenderer.class);
	}

}
