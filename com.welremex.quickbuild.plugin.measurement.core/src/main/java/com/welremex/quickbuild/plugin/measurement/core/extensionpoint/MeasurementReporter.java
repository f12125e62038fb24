package com.welremex.quickbuild.plugin.measurement.core.extensionpoint;

import com.google.inject.Binder;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Defines extension point to report measurements.
 *
 */
public interface MeasurementReporter extends NamedObject {

	/**
	 * @return
	 * 		Enabled or not
	 */
	boolean isEnabled();
	
    /**
	 * Reports the given measurement. 
	 * 
	 * @param report
	 * 			measurement to report
	 */
    void run(NodeMeasurementReport report);

    /**
	 * Provides helper method to register measurement reporter.
	 *
	 */
	public static class ReporterRegistry {
		/**
		 * Registers measurement reporter.
		 *  
		 * @param binder
		 * 			guice binder of the measurement reporter
		 * @param reporterClass
		 * 			class of the measurement reporter
		 */
		public static void register(Binder binder, Class<? extends MeasurementReporter> reporterClass) {
			// Adds to the shared set of reporter bindings; one instance of each class is created
			// and reused.
			Multibinder.newSetBinder(binder, MeasurementReporter.class).addBinding()
					.to(reporterClass).in(Singleton.class);
	    }
	}
}
