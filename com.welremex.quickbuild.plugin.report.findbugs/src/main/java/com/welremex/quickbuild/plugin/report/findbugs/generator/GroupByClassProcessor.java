/*
 * Group processor for FindBugs class statistics; it takes its category from the constructor and
 * then loads its local configuration.
 */
package com.welremex.quickbuild.plugin.report.findbugs.generator;

import com.welremex.quickbuild.plugin.report.engine.generator.group.GroupProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class GroupByClassProcessor extends GroupProcessor {

	private static final long serialVersionUID = 1L;

	public GroupByClassProcessor(ReportCategory category) {
		super(category);
		initFromLocal();
	}
}
