/*
 * Expression rule that records the current build's id in the "inBuilds" list of the destination
 * row, keeping that list bounded and sorted.
 */
package com.welremex.quickbuild.plugin.tracker.core;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.Collections;
import java.util.List;

public class IssueInBuildsRule extends ExpressionRule {

	private static final long serialVersionUID = 1L;

	public IssueInBuildsRule(ReportCategory category) {
		super(category);
	}

	public void doExecute() {
		GeneratorContext context = getContext();
		DataRow row = context.getDestRow();
		Long buildId = Context.getBuild().getId();
		addBuild(row, buildId);
	}
	
	/**
	 * A null row is ignored; otherwise the row must already hold an inBuilds list. An id already
	 * present leaves the row unchanged. A new id is added through limitAddingValue with a limit of
	 * 50, and the list is then sorted ascending, so [7, 12] plus 9 gives [7, 9, 12].
	 */
	public static void addBuild(DataRow row, Long buildId) {
		if (row==null)
			return;
		@SuppressWarnings("unchecked")
		List<Long> inBuilds = (List<Long>) row.getValue("inBuilds");
		if (!inBuilds.contains(buildId)) {
			inBuilds = ReportUtils.limitAddingValue(inBuilds, buildId, 50, false);
			Collections.sort(inBuilds);
			row.setValue("inBuilds", inBuilds);
		}
	}

}
