package com.welremex.quickbuild.plugin.report.jmeter;

import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.jmeter.rest.JMeterRest;
import com.welremex.quickbuild.stepsupport.Step;

/**
 * Serves the JMeter report category through the /jmeter REST resource. The bundle has no publish
 * step of its own, so no step is offered.
 */
public class JMeterPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return null;
	}

	@Override
	protected ReportCategory createCategory() {
		return new JMeterCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {JMeterRest.class};
	}
}
