/*
 * A source-view Block that also holds a PMD priority and a diff status. ViewViolationSourceItem
 * uses these to choose the block's colour and its short label.
 */
package com.welremex.quickbuild.plugin.report.pmd.renderer;

import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.page.source.Block;

public class ViolationBlock extends Block {

	private static final long serialVersionUID = 1L;

	enum Priority {HIGH, MEDIUM, NORMAL, LOW};
	
	enum DiffStatus {FIXED, NOT_FIXED, ADDED};
	
	Priority priority;
	
	DiffStatus diffStatus;

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public DiffStatus getDiffStatus() {
		return diffStatus;
	}

	public void setDiffStatus(DiffStatus diffStatus) {
		this.diffStatus = diffStatus;
	}

	/**
	 * A FIXED block gives "FIX". Otherwise it passes the priority name and 3 to
	 * ReportUtils.firstOf, so priority must be set here or name() throws NullPointerException.
	 */
	public String getAbbrev() {
		if (diffStatus == DiffStatus.FIXED)
			return "FIX";
		else
			return ReportUtils.firstOf(priority.name(), 3);
	}
}
