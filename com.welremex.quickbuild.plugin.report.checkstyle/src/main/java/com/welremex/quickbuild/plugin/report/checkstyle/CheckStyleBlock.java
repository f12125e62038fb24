package com.welremex.quickbuild.plugin.report.checkstyle;

import com.welremex.quickbuild.web.page.source.Block;

public class CheckStyleBlock extends Block {
	private static final long serialVersionUID = 1L;

	int violations = 0;
	/**
	 * Stays null until setCommitters is called.
	 */
	String committers;
	
	public int getViolations() {
		return violations;
	}

	public void setViolations(int violations) {
		this.violations = violations;
	}
	
	public String getCommitters() {
		return committers;
	}
	
	public void setCommitters(String committers) {
		this.committers = committers;
	}
	
}
