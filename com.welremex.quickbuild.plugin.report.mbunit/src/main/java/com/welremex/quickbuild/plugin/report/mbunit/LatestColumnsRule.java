/*
 * Keeps a per-build history for the destination row by merging the current build's status and
 * duration from the source row into three lists: builds, statuses and durations. Each run first
 * looks up the current build id in the builds list. An unseen build is added to all three lists,
 * while a build already present has its status combined through evaluateStatus and its durations
 * summed. The three lists are written back and the average duration is recomputed from them.
 */
package com.welremex.quickbuild.plugin.report.mbunit;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class LatestColumnsRule extends ExpressionRule {

	private static final long serialVersionUID = 1L;

	public LatestColumnsRule(ReportCategory category) {
		super(category);
	}

	@Override
	protected void doExecute() {

		GeneratorContext context = getContext();
		DataRow destRow = context.getDestRow();
		DataRow sourceRow = context.getSourceRow();

		// The three lists run in parallel, so index i in statuses and durations belongs to the
		// build at index i in latestBuilds. The lookup loop and the set calls rely on this.
		List<Long> latestBuilds = (List<Long>) destRow.getValue("latestBuilds");
		List<String> latestStatuses = (List<String>) destRow.getValue("latestStatuses");
		List<Long> latestDurations = (List<Long>) destRow.getValue("latestDurations");

		Long buildId = Context.getBuild().getId();
		// Stays -1 when the current build is not yet recorded. Objects.equal compares by value, so
		// a null id matches a null entry.
		int index = -1;
		for (int i = 0; i < latestBuilds.size(); ++i) {
			Long b = latestBuilds.get(i);
			if (Objects.equal(buildId, b)) {
				index = i;
				break;
			}
		}

		String status = sourceRow.getValueAsString("status");
		Long duration = (Long) sourceRow.getValue("duration");

		if (index == -1) {
			// Each list is reassigned from the helper's result, so whatever list it returns is the
			// one stored.
			latestBuilds = ReportUtils.limitAddingValue(latestBuilds, buildId);
			latestStatuses = ReportUtils.limitAddingValue(latestStatuses, status);
			latestDurations = ReportUtils.limitAddingValue(latestDurations, duration);
		} else {
			String destStatus = latestStatuses.get(index);
			Long destDuration = latestDurations.get(index);

			// For example, a stored "PASS" with 100 plus a source "FAIL" with 40 becomes "FAIL"
			// with 140. A null duration on either side fails when unboxed for the sum.
			String currentStatus = evaluateStatus(destStatus, status);

			latestStatuses.set(index, currentStatus);
			latestDurations.set(index, destDuration + duration);
		}

		destRow.setValue("latestBuilds", latestBuilds);
		destRow.setValue("latestStatuses", latestStatuses);
		destRow.setValue("latestDurations", latestDurations);
		// The average is taken over a copy of the durations list.
		destRow.setValue("averageDuration", ReportUtils.average(new ArrayList(latestDurations)));
	}

	private enum Status {
		SKIP, IGNORE, PASS, FAIL
	}

	// Returns whichever status is worse, using the declaration order SKIP < IGNORE < PASS <
	// FAIL. For example, dest "PASS" with source "FAIL" gives "FAIL". On a tie, dest is
	// returned. A null or empty value ranks as SKIP but is returned unchanged. Any other unknown
	// name makes valueOf throw IllegalArgumentException.
	static String evaluateStatus(String dest, String source) {
		// Both sides start at the lowest rank, so a blank status never outranks a named one.
		Status sDest = Status.SKIP;
		Status sSource = Status.SKIP;
		if (!Strings.isNullOrEmpty(dest)) {
			sDest = Status.valueOf(dest);
		}
		if (!Strings.isNullOrEmpty(source)) {
			sSource = Status.valueOf(source);
		}

		/** statuses alaways get worse */
		if (sSource.ordinal() - sDest.ordinal() > 0) {
			return source;
		} else {
			return dest;
		}
	}

	// The upper-cased names of the four values written above, returned as this same shared array
	// by forColumns.
	private static final String[] columns = new String[] {
			"latestBuilds".toUpperCase(),
			"latestStatuses".toUpperCase(),
			"latestDurations".toUpperCase(),
			"averageDuration".toUpperCase() };

	@Override
	protected String[] forColumns() {
		return columns;
	}

}
