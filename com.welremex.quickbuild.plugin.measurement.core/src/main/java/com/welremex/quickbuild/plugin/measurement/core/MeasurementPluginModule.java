package com.welremex.quickbuild.plugin.measurement.core;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.welremex.quickbuild.plugin.measurement.core.manager.impl.DataManagerModule;
import com.welremex.quickbuild.plugin.measurement.core.poller.PollerModule;
import com.welremex.quickbuild.plugin.measurement.core.reporter.MeasurementReporterModule;
import com.welremex.quickbuild.plugin.measurement.core.supplier.SupplierModule;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.SigarAccess;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.SystemInfo;
import com.welremex.quickbuild.plugin.measurement.core.trait.NodeTraits;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.AbstractPluginModule;

/**
 * Binds the measurement plugin with its suppliers, poller, reporters and data manager, the system
 * information of this node (Sigar backed where its native library loads, JDK-only otherwise), the
 * node id the measurements are taken for, and the node's traits.
 */
public class MeasurementPluginModule extends AbstractPluginModule {

	@Override
	protected void configure() {
		super.configure();
		
		install(new SupplierModule());
		install(new PollerModule());
		install(new MeasurementReporterModule());
		install(new DataManagerModule());
		
		bind(NodeTraits.class).in(Singleton.class);
	}

	@Provides
	@Singleton
	SystemInfo provideSystemInfo() {
		return SigarAccess.createSystemInfo();
	}

	/**
	 * The grid address of this node.
	 */
	@Provides
	@NodeId
	String provideNodeId(SystemInfo systemInfo) {
		return systemInfo.getNodeId();
	}

	@Override
	protected Class<? extends AbstractPlugin> getPluginClass() {
		return MeasurementPlugin.class;
	}

}
