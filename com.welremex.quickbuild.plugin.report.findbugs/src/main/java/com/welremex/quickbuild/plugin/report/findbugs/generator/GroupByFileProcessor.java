/*
 * Group processor for FindBugs file statistics; the constructor sets the category, then init loads
 * the local configuration, the same steps as the class grouping.
 */
package com.welremex.quickbuild.plugin.report.findbugs.generator;

import com.welremex.quickbuild.plugin.report.engine.generator.group.GroupProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class GroupByFileProcessor extends GroupProcessor {

	private static final long serialVersionUID = 1L;

	public GroupByFileProcessor(ReportCategory category) {
		super(category);
		init();
	}

	void init() {
		initFromLocal();
	}
}
