/*
 * Failed-test table renderer for gadgets. It builds on FailedTestRenderer, then initializes from
 * resources tied to this class.
 */
package com.welremex.quickbuild.plugin.report.junit.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.junit.renderer.FailedTestRenderer;

public class FailedTestGadgetRenderer extends FailedTestRenderer {

	private static final long serialVersionUID = 1L;

	public FailedTestGadgetRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FailedTestGadgetRenderer.class);
	}

}
