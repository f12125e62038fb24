/*
 * Guice module that binds the metric metadata registry and registers the measurement suppliers:
 * JVM, CPU, disk, memory and swap ones always, and web, build, database and network ones only on a
 * server.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.inject.AbstractModule;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;

import javax.inject.Singleton;

public class SupplierModule extends AbstractModule {

	@SuppressWarnings("deprecation")
	@Override
	protected void configure() {
		// Singleton scope gives one shared MetricMetaRegistry per injector.
		bind(MetricMetaRegistry.class).in(Singleton.class);

		MeasurementSupplier.SupplierRegistry.register(binder(), JvmMetricsSupplier.class);
		MeasurementSupplier.SupplierRegistry.register(binder(), CpuMetricsSupplier.class);
		MeasurementSupplier.SupplierRegistry.register(binder(), DiskMetricsSupplier.class);
		MeasurementSupplier.SupplierRegistry.register(binder(), MemoryMetricsSupplier.class);
		MeasurementSupplier.SupplierRegistry.register(binder(), SwapMetricsSupplier.class);
		// Checked once, when the module is configured, so the server-only suppliers stay fixed for
		// the injector's lifetime.
		if (Bootstrap.isServer()) {
			MeasurementSupplier.SupplierRegistry.register(binder(), WebMetricsSupplier.class);
			MeasurementSupplier.SupplierRegistry.register(binder(), BuildMetricsSupplier.class);
			MeasurementSupplier.SupplierRegistry.register(binder(), DatabaseMetricsSupplier.class);
			MeasurementSupplier.SupplierRegistry.register(binder(), NetworkMetricsSupplier.class);
		}
	}

}
