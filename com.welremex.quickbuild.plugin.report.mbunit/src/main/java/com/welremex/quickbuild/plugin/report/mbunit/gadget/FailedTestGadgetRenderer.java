/*
 * Failed-test table renderer for the gadget; it builds on FailedTestRenderer, then calls
 * initFromClassResource with this class.
 */
package com.welremex.quickbuild.plugin.report.mbunit.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.mbunit.renderer.FailedTestRenderer;

public class FailedTestGadgetRenderer extends FailedTestRenderer {

	private static final long serialVersionUID = 1L;

	public FailedTestGadgetRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FailedTestGadgetRenderer.class);
	}

}
