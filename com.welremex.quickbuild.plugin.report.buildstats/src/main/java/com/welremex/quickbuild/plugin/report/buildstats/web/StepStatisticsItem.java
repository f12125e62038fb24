/*
 * Statistics item that also carries the path of the step it charts, so base-equal items for
 * different steps stay distinct.
 */
package com.welremex.quickbuild.plugin.report.buildstats.web;

import com.google.common.base.Objects;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;

public class StepStatisticsItem extends StatisticsItem {

	private static final long serialVersionUID = 1L;

	private String stepPath;
	
	public StepStatisticsItem(ReportCategory category, String stepPath) {
		super(category);
		
		this.stepPath = stepPath;
	}
	
	/**
	 * Copy constructor. stepPath is copied only from another StepStatisticsItem and stays null
	 * otherwise.
	 */
	public StepStatisticsItem(StatisticsItem item) {
		super(item);
		
		if (item instanceof StepStatisticsItem)
			this.stepPath = ((StepStatisticsItem)item).stepPath;
	}
	
	public String getStepPath() {
		return stepPath;
	}

	public void setStepPath(String stepPath) {
		this.stepPath = stepPath;
	}

	/**
	 * Equal only when the base fields match and both objects are step items with equal step paths,
	 * two null paths counting as equal. hashCode combines the same two parts.
	 */
	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		if (!(other instanceof StepStatisticsItem)) {
			return false;
		}
		StepStatisticsItem rhs = (StepStatisticsItem)other;
		return Objects.equal(stepPath, rhs.stepPath);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), stepPath);
	}

}
