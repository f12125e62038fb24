/*
 * Guice module that registers the server and console reporters with the reporter registry and
 * binds both classes in the injector.
 */
package com.welremex.quickbuild.plugin.measurement.core.reporter;

import com.google.inject.AbstractModule;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementReporter;

public class MeasurementReporterModule extends AbstractModule {

	@Override
	protected void configure() {
		MeasurementReporter.ReporterRegistry.register(binder(), MeasurementServerReporter.class);
		MeasurementReporter.ReporterRegistry.register(binder(), MeasurementConsoleReporter.class);
		
		// Explicit bindings let each concrete reporter be injected by its own type, apart from the
		// registry call above.
		bind(MeasurementServerReporter.class);
		bind(MeasurementConsoleReporter.class);
	}

}
