/*
 * Holds two lists of color strings, one for coverage and one for violations; each starts as an
 * empty list, and the getters hand back the live list rather than a copy.
 */
package com.welremex.quickbuild.plugin.report.engine.setting;

import com.google.common.collect.Lists;

import java.util.List;

public class ReportSetting {
	
	private List<String> coverageColors = Lists.newArrayList();
	
	private List<String> violationColors = Lists.newArrayList();

	public List<String> getCoverageColors() {
		return coverageColors;
	}

	public void setCoverageColors(List<String> coverageColors) {
		this.coverageColors = coverageColors;
	}

	public List<String> getViolationColors() {
		return violationColors;
	}

	public void setViolationColors(List<String> violationColors) {
		this.violationColors = violationColors;
	}
	
}
