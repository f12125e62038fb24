/*
 * Guice bindings make the compression and polling tasks single shared instances, while the data
 * handler gets an ordinary unscoped binding.
 */
package com.welremex.quickbuild.plugin.measurement.core.poller;

import com.google.inject.AbstractModule;

import javax.inject.Singleton;

public class PollerModule extends AbstractModule {

	@Override
	protected void configure() {
	    bind(MeasurementCompressionTask.class).in(Singleton.class);
        bind(MeasurementPollingTask.class).in(Singleton.class);
        bind(MeasurementDataHandler.class);
	}

}
