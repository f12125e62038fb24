/*
 * Duplicate processor for test cases whose settings come from its class resource, loaded in the
 * constructor through init.
 */
package com.welremex.quickbuild.plugin.report.xunit.generator;

import com.welremex.quickbuild.plugin.report.engine.generator.duplicate.DuplicateProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

/**
 * Processing rule to merge duplicated test cases. 
 *
 */
public class TestDuplicateProcessor extends DuplicateProcessor {

	private static final long serialVersionUID = 1L;

	public TestDuplicateProcessor(ReportCategory category) {
		super(category);
		init();
	}
	
	/**
	 * Runs from the constructor, after the superclass is initialized.
	 */
	protected void init() {
		initFromClassResource(TestDuplicateProcessor.class);
	}
}
