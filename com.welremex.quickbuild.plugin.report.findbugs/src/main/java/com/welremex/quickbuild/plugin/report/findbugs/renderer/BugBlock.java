package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.web.page.source.Block;

/**
 * A block of source lines marked for one FindBugs warning: besides the lines, colour and message
 * of a block it holds the warning's priority, whether the warning was fixed in this build, and
 * the short label shown beside the lines (the first letters of the priority, or "FIX").
 */
public class BugBlock extends Block {

	private static final long serialVersionUID = 1L;

	private String abbrev;

	private String priority;

	private boolean fixed;

	public String getAbbrev() {
		return abbrev;
	}

	public void setAbbrev(String abbrev) {
		this.abbrev = abbrev;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
}
