/*
 * Classifies how a test's status moved between two reports by comparing the destination row
 * (current) with the source row (previous), and returns the DiffStatus name from evalValue. Both
 * rows come from the generator context. A missing destination row means REMOVED, and a missing
 * source row means the test is new.
 */
package com.welremex.quickbuild.plugin.report.junit.generator;

import com.welremex.quickbuild.plugin.report.engine.commons.DiffStatus;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class DiffStatusRule extends ExpressionRule {

	private static final long serialVersionUID = 1L;

	/**
	 * Local mirror of the status strings stored in rows; valueOf throws IllegalArgumentException
	 * for any other string.
	 */
	enum Status {PASS, SKIP, FAILURE, ERROR};
	
	public DiffStatusRule(ReportCategory category) {
		super(category);
	}

	@Override
	public Object evalValue() {
		DiffStatus s = getDiffStatus();
		return s.name();
	}
	
	private DiffStatus getDiffStatus() {
		GeneratorContext context = getContext();
		DataRow destRow = context.getDestRow();
		DataRow sourceRow = context.getSourceRow();
		
		// Checked before parsing, because a removed test has no current status to read.
		if (destRow == null) {
			return DiffStatus.REMOVED;
		}

		Status currentStatus = Status.valueOf(destRow.getString("status"));
		
		if (sourceRow == null) {
			if (currentStatus == Status.PASS || currentStatus == Status.SKIP) {
				return DiffStatus.ADDED;
			} else {
				return DiffStatus.NEW_FAILED;
			}
		}
		
		Status previousStatus = Status.valueOf(sourceRow.getString("status"));
		if (previousStatus == currentStatus) {
			if (currentStatus == Status.PASS || currentStatus == Status.SKIP) {
				return DiffStatus.UNCHANGED;
			} else {
				return DiffStatus.NOT_FIXED;
			}
		} else {
			// Statuses differ here. For example, previous FAILURE to current SKIP gives NOT_FIXED,
			// previous PASS to current ERROR gives NEW_FAILED, and previous SKIP to current PASS
			// gives FIXED.
			if (currentStatus == Status.PASS) {
				return DiffStatus.FIXED;
			} else if (currentStatus == Status.SKIP) {
				if (previousStatus == Status.ERROR || previousStatus == Status.FAILURE) {
					return DiffStatus.NOT_FIXED;
				} else {
					return DiffStatus.UNCHANGED;
				}
			} else {
				if (previousStatus == Status.PASS || previousStatus == Status.SKIP) {
					return DiffStatus.NEW_FAILED;
				} else {
					return DiffStatus.NOT_FIXED;
				}
			}
		}
	}
}
