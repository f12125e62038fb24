/*
 * An expression rule whose expression context also exposes, under the name stats, the statistics
 * held in the generator context's ReportStats, on top of the entries the parent ExpressionRule
 * supplies.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.statistics;

import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.util.Map;

public class StatisticsRule extends ExpressionRule {

	private static final long serialVersionUID = 1L;

	public StatisticsRule(ReportCategory category) {
		super(category);
	}

	@Override
	public String getType() {
		return "STATISTICS";
	}

	@Override
	protected Map<String, Object> prepareExpressionContext() {
		Map<String, Object> context = super.prepareExpressionContext();
		ReportStats stats = getContext().getReportStats();
		context.put("stats", stats.getStats());
		return context;
	}
}
