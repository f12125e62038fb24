/*
 * Diff processor for FindBugs bug reports; the constructor gives the category to the base class,
 * then init loads the processor's local configuration.
 */
package com.welremex.quickbuild.plugin.report.findbugs.generator;

import com.welremex.quickbuild.plugin.report.engine.generator.diff.DiffProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class BugDiffProcessor extends DiffProcessor {

	private static final long serialVersionUID = 1L;

	public BugDiffProcessor(ReportCategory category) {
		super(category);
		init();
	}

	protected void init() {
		initFromLocal();
	}
}
