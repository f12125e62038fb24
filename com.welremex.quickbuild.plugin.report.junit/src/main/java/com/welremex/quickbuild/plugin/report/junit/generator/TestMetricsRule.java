/*
 * Accumulates per-test history in the destination row from one source row of a build's results.
 * Run and failure counts are summed, and lastRunBuild becomes the context's current build id.
 * Three parallel lists hold each recent build's id, status and duration at matching indexes. A
 * build already in the list has its entry combined rather than appended, and averageDuration is
 * recomputed from the duration list on every call.
 */
package com.welremex.quickbuild.plugin.report.junit.generator;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.junit.JUnitHelper;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.internal.util.compare.EqualsHelper;

public class TestMetricsRule extends ExpressionRule {

	private static final long serialVersionUID = 1L;

	public TestMetricsRule(ReportCategory category) {
		super(category);
	}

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
		
		destRow.setValue("runs", destRow.getInt("runs")
				+ sourceRow.getInt("totalRuns"));
		destRow.setValue("failures", destRow.getInt("failures")
				+ sourceRow.getInt("failedRuns"));
		
		destRow.setValue("lastRunBuild", buildId);
		
		List<Long> latestBuilds = (List<Long>) destRow.getValue("latestBuilds");
		List<String> latestStatuses = (List<String>) destRow.getValue("latestStatuses");
		List<Long> latestDurations = (List<Long>) destRow.getValue("latestDurations");
		
		// Position of the current build in latestBuilds, or -1 when this build has not been
		// recorded yet.
		int index = -1;
		for (int i=0; i<latestBuilds.size(); i++) {
			Long b = latestBuilds.get(i);
			if (EqualsHelper.equals(buildId, b)) {
				index = i;
				break;
			}
		}
		
		String status = sourceRow.getValueAsString("status");
		Long duration = sourceRow.getLong("duration");

		String currentStatus;
		if (index == -1) {
			// All three lists are extended together through ReportUtils.limitAddingValue, so their
			// indexes stay aligned.
			latestBuilds = ReportUtils.limitAddingValue(latestBuilds, buildId);
			latestStatuses = ReportUtils.limitAddingValue(latestStatuses, status);
			latestDurations = ReportUtils.limitAddingValue(latestDurations, duration);
			currentStatus = status;
		} else {
			// The same build is seen again, for example when the test appears in two reports.
			// Statuses merge through evaluateStatus and durations add up, so 300 and 200 become
			// 500.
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
		// Averaged over a copy, so the stored list itself is not passed to the helper.
		destRow.setValue("averageDuration", ReportUtils.average(new ArrayList<Long>(latestDurations)));
	}

	private static final String[] columns = {
   		 "runs", "failures", "lastRunBuild", 
   		 "latestBuilds", "latestStatuses", 
   		 "latestDurations", "currentStatus",
   		 "averageDuration"}; 
   	
	@Override
	protected String[] forColumns() {
		return columns;
	}
}
