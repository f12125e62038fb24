/*
 * Collects every measurement reporter: first the set bound in the application injector, then any
 * extensions the plugin manager provides.
 */
package com.welremex.quickbuild.plugin.measurement.core.reporter;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementReporter;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.Set;

public class MeasurementReporters {

	/**
	 * Private constructor keeps the class static-only.
	 */
	private MeasurementReporters() {
	}
	
	public static Set<MeasurementReporter> getAllReporters() {
		// Additions below go straight into the set the injector returned.
		Set<MeasurementReporter> reporters = Quickbuild.injector.getInstance(Key.get(new TypeLiteral<Set<MeasurementReporter>>() {})); 
		
		// A plugin extension equal to a reporter already present is not added a second time.
		for (MeasurementReporter each : PluginManager.instance.getExtensions(MeasurementReporter.class))
			reporters.add(each);
		
		return reporters;
	}
	
}
