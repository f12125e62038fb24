/*
 * Guice module that makes DefaultMeasurementCompressionManager the single shared implementation
 * whenever MeasurementCompressionManager is injected.
 */
package com.welremex.quickbuild.plugin.measurement.core.manager.impl;

import com.google.inject.AbstractModule;
import com.welremex.quickbuild.plugin.measurement.core.manager.MeasurementCompressionManager;

import javax.inject.Singleton;

public class DataManagerModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(MeasurementCompressionManager.class).to(DefaultMeasurementCompressionManager.class).in(Singleton.class);
	}

}
