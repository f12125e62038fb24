/*
 * Failed-test table for the gadget; it builds on FailedTestRenderer and then reinitialises from
 * the class resource of this gadget-specific class.
 */
package com.welremex.quickbuild.plugin.report.nunit.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.nunit.renderer.FailedTestRenderer;

public class FailedTestGadgetRenderer  extends FailedTestRenderer {

	private static final long serialVersionUID = 1L;

	public FailedTestGadgetRenderer(ReportCategory category) {
		super(category);
		
		initFromClassResource(FailedTestGadgetRenderer.class);
	}


}
