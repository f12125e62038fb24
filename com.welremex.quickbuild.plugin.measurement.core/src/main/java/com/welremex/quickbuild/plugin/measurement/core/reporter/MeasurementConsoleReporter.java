package com.welremex.quickbuild.plugin.measurement.core.reporter;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.NodeMeasurementReport;

/**
 * Prints every measurement report to the console, for watching what a node measures. Off unless
 * the system property "measurement.console.reporter" is true or it is enabled at run time.
 */
public class MeasurementConsoleReporter extends AbstractReporter {

	private volatile boolean enabled = Boolean.getBoolean("measurement.console.reporter");

	@Inject
	MeasurementConsoleReporter(EventBus eventBus) {
		eventBus.register(this);
	}

	@Override
	public String getId() {
		return "consoleReporter";
	}

	@Override
	public String getName() {
		return "Console Reporter";
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void run(NodeMeasurementReport report) {
		System.out.println(report);
	}

}
