/*
 * Registers JMeter reporting with AbstractReportPlugin. It supplies JMeterPublisher as the publish
 * step, a JMeterCategory loaded from setting.xml, and JMeterRest as a REST resource.
 */
package com.welremex.quickbuild.plugin.report.jmeter;

import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.jmeter.rest.JMeterRest;
import com.welremex.quickbuild.stepsupport.Step;

/**
 * Publishes JMeter result files: build step, statistics and the /jmeter REST resource.
 */
public class JMeterPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return JMeterPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new JMeterCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		// Returns a new one-element array on each call.
		return new Class<?>[] {JMeterRest.class};
	}
}
