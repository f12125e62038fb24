/*
 * Accumulates one test's history across builds into a destination row. It keeps run and failure
 * totals, the last build that ran the test, and three index-aligned lists holding a build id, a
 * status and a duration per recent build. A source row whose build is already listed is merged
 * into that entry instead of adding a new one. The current status and average duration are then
 * recomputed from the lists.
 */
package com.welremex.quickbuild.plugin.report.junit;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.internal.util.compare.EqualsHelper;

public class TestMetricsRule extends ExpressionRule {
	
	private static final long serialVersionUID = 1L;

	public TestMetricsRule(ReportCategory category) {
		super(category);
	}

	@Override
	public String getType() {
		return this.getClass().getName();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doExecute() {
		GeneratorContext context = getContext();
		Long buildId = context.getCurrentBuild().getId();

		DataRow destRow = context.getDestRow();
		DataRow sourceRow = context.getSourceRow();
		
		// Totals grow by the source row's totalRuns and failedRuns, e.g. runs 4 plus totalRuns 1
		// gives 5.
		destRow.setValue("runs", destRow.getInt("runs") + sourceRow.getInt("totalRuns"));
		destRow.setValue("failures", destRow.getInt("failures") + sourceRow.getInt("failedRuns"));
		destRow.setValue("lastRunBuild", buildId);

		List<Long> latestBuilds = (List<Long>) destRow.getValue("latestBuilds");
		List<String> latestStatuses = (List<String>) destRow.getValue("latestStatuses");
		List<Long> latestDurations = (List<Long>) destRow.getValue("latestDurations");
		
		int index = -1; 
		for (int i=0; i<latestBuilds.size(); i++) {
			Long b = latestBuilds.get(i);
			// Compares the Long values by value rather than by reference, so an equal id held in a
			// different Long object still matches.
			if (EqualsHelper.equals(buildId, b)) {
				index = i;
				break;
			}
		}
		
		String status = sourceRow.getValueAsString("status");
		Long duration = (Long) sourceRow.getValue("duration");
		
		String currentStatus;		
		if (index == -1) {
			// Limit the number of items to track
			latestBuilds = ReportUtils.limitAddingValue(latestBuilds, buildId);
			// All three lists go through the same call, so their entries stay at matching
			// positions.
			latestStatuses = ReportUtils.limitAddingValue(latestStatuses, status);
			latestDurations = ReportUtils.limitAddingValue(latestDurations, duration);

			currentStatus = status;
		} else {
			// With latestBuilds [10, 11] and build 11, index is 1. The stored status is combined
			// with the new one, and the durations are added, e.g. 300 + 200 gives 500.
			String destStatus = latestStatuses.get(index);
			Long destDuration = latestDurations.get(index);
			
			currentStatus = JUnitHelper.evaluateStatus(destStatus, status);
			
			latestStatuses.set(index, currentStatus);
			latestDurations.set(index, destDuration + duration);
		}

		destRow.setValue("latestBuilds", latestBuilds);
		destRow.setValue("latestStatuses", latestStatuses);
		destRow.setValue("latestDurations", latestDurations);
		destRow.setValue("currentStatus", currentStatus);
		destRow.setValue("averageDuration", ReportUtils.average(new ArrayList<>(latestDurations)));
	}

	private static final String[] columns = new String[] {
		"runs", "failures", "lastRunBuild", 
		"latestBuilds", "latestStatuses", "latestDurations",
		"currentStatus", "averageDuration"};

	@Override
	protected String[] forColumns() {
		return columns;
	}

}
