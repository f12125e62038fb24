/*
 * Base for reporters fed through a Guava event bus, which delivers each node measurement report to
 * the subscribed method.
 */
package com.welremex.quickbuild.plugin.measurement.core.reporter;

import com.google.common.eventbus.Subscribe;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementReporter;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.NodeMeasurementReport;

public abstract class AbstractReporter implements MeasurementReporter {
	@Subscribe
	public void onReportReceived(NodeMeasurementReport report) {
		// A disabled reporter drops the report outright; nothing is kept for later.
		if (isEnabled())
			run(report);
	}
}
