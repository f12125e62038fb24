/*
 * Failed-test table renderer for gadgets. It reuses FailedTestRenderer and then runs
 * class-resource initialization for this subclass.
 */
package com.welremex.quickbuild.plugin.report.mstest.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.mstest.renderer.FailedTestRenderer;

public class FailedTestGadgetRenderer extends FailedTestRenderer {

	private static final long serialVersionUID = 1L;

	public FailedTestGadgetRenderer(ReportCategory category) {
		super(category);
		
		initFromClassResource(FailedTestGadgetRenderer.class);
	}

}
