/*
 * Folds one source row, a test method's result for the current build, into a destination row that
 * holds that method's history across builds. doExecute looks for the current build in the
 * destination's latestBuilds list. If the build is absent, it appends the build, status and
 * duration through ReportUtils.limitAddingValue; otherwise it combines the status and duration
 * into that build's existing slot. Run, failure and skip totals are then accumulated, and the
 * average of the kept durations is recomputed.
 */
package com.welremex.quickbuild.plugin.report.testng;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.internal.util.compare.EqualsHelper;

public class TestLatestMetricRule extends ExpressionRule {

	private static final long serialVersionUID = 1L;

	public TestLatestMetricRule(ReportCategory category) {
		super(category);
	}

	@Override
	public String getType() {
		return this.getClass().getName();
	}

	@Override
	protected void doExecute() {
		GeneratorContext context = getContext();
		DataRow destRow = context.getDestRow();
		DataRow sourceRow = context.getSourceRow();
		List<Long> latestBuilds = (List<Long>)destRow.getValue("latestBuilds");
		List<String> latestStatuses = (List<String>)destRow.getValue("latestStatuses");
		List<Long> latestDurations = (List<Long>)destRow.getValue("latestDurations");
		Long buildId = context.getCurrentBuild().getId();
		// The three latest lists are parallel, so one index refers to the same build in each; the
		// lookup below and the set calls rely on this.
		int index = -1;
		for(int i = 0;i<latestBuilds.size();i++) {
			Long b = latestBuilds.get(i);
			// Build ids are compared by value rather than by Long reference.
			if(EqualsHelper.equals(buildId, b)) {
				index = i;
				break;
			}
		}
		String status = sourceRow.getValueAsString("status");
		Long duration = (Long)sourceRow.getValue("duration");
		String currentStatus;
		if(index == -1) {
			latestBuilds = ReportUtils.limitAddingValue(latestBuilds, buildId);
			latestStatuses = ReportUtils.limitAddingValue(latestStatuses, status);
			latestDurations = ReportUtils.limitAddingValue(latestDurations, duration);
			currentStatus = status;
		} else {
			String destStatus = latestStatuses.get(index);
			Long destDuration = latestDurations.get(index);
			currentStatus = evaluateStatus(destStatus, status);
			latestStatuses.set(index, currentStatus);
			// A further source row for a build already recorded adds its duration to that build's
			// slot and keeps the higher-ranked status.
			latestDurations.set(index, destDuration+duration);
		}
		destRow.setValue("runs", destRow.getInt("runs")+sourceRow.getInt("runs"));
		destRow.setValue("failures", destRow.getInt("failures")+sourceRow.getInt("failedRuns"));
		destRow.setValue("skips", destRow.getInt("skips")+sourceRow.getInt("skippedRuns"));
		destRow.setValue("lastRunBuild", context.getCurrentBuild().getId());
		destRow.setValue("latestBuilds", latestBuilds);
		destRow.setValue("latestStatuses", latestStatuses);
		destRow.setValue("latestDurations", latestDurations);
		destRow.setValue("currentStatus", currentStatus);
		// The average is taken over a copy of the duration list, which holds one entry per kept
		// build.
		destRow.setValue("averageDuration", ReportUtils.average(new ArrayList<Long>(latestDurations)));
	}

	/**
	 * Returns whichever of the two statuses ranks higher in {@link TestStatus} order;
	 * an empty status counts as SKIP.
	 */
	static String evaluateStatus(String current, String source) {
		TestStatus sCurrent = TestStatus.SKIP;
		TestStatus sSource = TestStatus.SKIP;
		if(!StringUtils.isEmpty(current)) {
			sCurrent = TestStatus.valueOf(current.toUpperCase());
		}
		if(!StringUtils.isEmpty(source)) {
			sSource = TestStatus.valueOf(source.toUpperCase());
		}
		// The higher ordinal wins, and a tie keeps current. Current PASS (1) with source FAIL (2)
		// gives FAIL; current FAIL with source SKIP (0) also gives FAIL. The string returned is
		// the original text, not the upper-cased form.
		if(sSource.ordinal()-sCurrent.ordinal()>0) {
			return source;
		} else {
			return current;
		}
	}

	/**
	 * These are exactly the nine destination columns that doExecute sets.
	 */
	private static final String[] columns = { 
		"runs", "failures", "skips", "lastRunBuild", "latestBuilds", "latestStatuses", "latestDurations", "currentStatus", "averageDuration"
	};

	@Override
	protected String[] forColumns() {
		return columns;
	}

}
