/*
 * Fetches from the global Guice injector the Set<MeasurementSupplier> binding, so code outside
 * injection can reach the registered suppliers.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;

import java.util.Set;

public final class MeasurementSuppliers {

	private MeasurementSuppliers() {
	}
	
	public static Set<MeasurementSupplier> getAllSuppliers() {
		// The anonymous TypeLiteral subclass keeps the Set's element type, which erasure would
		// drop, so the key matches the generic binding.
		return Quickbuild.injector.getInstance(Key.get(new TypeLiteral<Set<MeasurementSupplier>>() {}));
	}
	
}
