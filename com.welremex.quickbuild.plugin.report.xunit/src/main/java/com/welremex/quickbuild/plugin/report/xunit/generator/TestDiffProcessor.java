package com.welremex.quickbuild.plugin.report.xunit.generator;

import com.welremex.quickbuild.plugin.report.engine.generator.diff.DiffProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

/**
 * Diff processor for test cases, set up from its class resource. 
 *
 */
public class TestDiffProcessor extends DiffProcessor {
	
	private static final long serialVersionUID = 1L;
	
	public TestDiffProcessor(ReportCategory category) {
		super(category);
		init();
	}

	protected void init() {
		initFromClassResource(TestDiffProcessor.class);
	}
}
