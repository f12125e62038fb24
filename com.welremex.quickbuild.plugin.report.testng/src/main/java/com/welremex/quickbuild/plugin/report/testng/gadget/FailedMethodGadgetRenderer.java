/*
 * Renders the failed-methods table inside the gadget by reusing FailedMethodsRenderer and
 * initializing it through initFromClassResource with this class instead of the parent.
 */
package com.welremex.quickbuild.plugin.report.testng.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.testng.renderer.FailedMethodsRenderer;

public class FailedMethodGadgetRenderer extends FailedMethodsRenderer {

	private static final long serialVersionUID = 1L;

	public FailedMethodGadgetRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FailedMethodGadgetRenderer.class);
	}
	
}
