package com.welremex.quickbuild.plugin.measurement.core.extensionpoint;

import com.google.common.base.Supplier;
import com.google.inject.Binder;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.welremex.quickbuild.model.MeasurementData;

import java.util.List;

/**
 * Defines extension point to generate measurements. 
 * 
 * <ul>
 * <li>Use {@link SupplierRegistry} class to register this extension point.
 * </ul> 
 */
public interface MeasurementSupplier extends NamedObject, Supplier<List<MeasurementData>> {

	/**
	 * Helper class provides method to register measurement suppliers.
	 *
	 */
	public static class SupplierRegistry {
		public static void register(Binder binder, Class<? extends MeasurementSupplier> supplierClass) {
			// Adds to the shared set of supplier bindings; one instance of each class is created
			// and reused.
			Multibinder.newSetBinder(binder, MeasurementSupplier.class).addBinding()
					.to(supplierClass).in(Singleton.class);
	    }
	}
}
