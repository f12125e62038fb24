/*
 * Hooks the measurement feature into the host plugin framework and runs its lifecycle. The
 * injected constructor keeps the metadata registry, the polling and compression tasks and the node
 * traits, and subscribes the data handler to the event bus. start and stop bring these parts up
 * and down according to the node kind. getExtensions hands the host a UI tab, an alert condition
 * creator, a node-data populator that publishes the shared node traits, a REST resource and four
 * dashboard gadgets.
 */
package com.welremex.quickbuild.plugin.measurement.core;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.extensionpoint.GadgetProvider;
import com.welremex.quickbuild.extensionpoint.NodeCharacteristicsPopulator;
import com.welremex.quickbuild.extensionpoint.RestResourceContribution;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.measurement.core.alert.CompositeConditionCreator;
import com.welremex.quickbuild.plugin.measurement.core.contribution.BuildMetricsGadget;
import com.welremex.quickbuild.plugin.measurement.core.contribution.GridHeatmapGadget;
import com.welremex.quickbuild.plugin.measurement.core.contribution.MeasurementTab;
import com.welremex.quickbuild.plugin.measurement.core.contribution.NodeMetricsGadget;
import com.welremex.quickbuild.plugin.measurement.core.contribution.ResourceHeatmapGadget;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.measurement.core.poller.MeasurementCompressionTask;
import com.welremex.quickbuild.plugin.measurement.core.poller.MeasurementDataHandler;
import com.welremex.quickbuild.plugin.measurement.core.poller.MeasurementPollingTask;
import com.welremex.quickbuild.plugin.measurement.core.reporter.MeasurementServerReporter;
import com.welremex.quickbuild.plugin.measurement.core.rest.MeasurementsResource;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.trait.NodeTraits;
import com.welremex.quickbuild.plugin.measurement.core.web.node.UserFilters;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.FileUtils;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.reporting.JmxReporter;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.osgi.framework.BundleContext;

public class MeasurementPlugin extends AbstractPlugin {

	private final MetricMetaRegistry metricMetaRegistry;
	
	private final MeasurementPollingTask pollingTask;

	private final MeasurementCompressionTask compressionTask;
	
	private final NodeTraits nodeTraits;
	
	@Inject
	MeasurementPlugin(MetricMetaRegistry metaReg, MeasurementPollingTask pollingTask, 
			MeasurementCompressionTask compressionTask, NodeTraits nodeTraits, EventBus eventBus, MeasurementDataHandler dataHandler) {
		this.metricMetaRegistry = metaReg;
		this.pollingTask = pollingTask;
		this.compressionTask = compressionTask;
		this.nodeTraits = nodeTraits;

		// The handler is subscribed at construction, so it is on the bus before start has run.
		eventBus.register(dataHandler); /*register data handler with the event bus*/
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// set lib native property before creating any Sigar instance
		System.setProperty("org.hyperic.sigar.path", 
				 FileUtils.locateLib(MeasurementPlugin.class, "libsigar").getAbsolutePath());
		
		// Runs before JMX reporting and the background tasks are started, so the registry is
		// initialized before polling can begin.
		metricMetaRegistry.init();
		
		// Exposes the default Yammer metrics registry through JMX; stop shuts down this same
		// default reporter.
		JmxReporter.startDefault(Metrics.defaultRegistry());
		
		MeasurementServerReporter.enable(true);
		
		// Polling runs on both the server and build agents, but compression runs only on the
		// server; any other node kind starts neither task.
		if (Bootstrap.isServer() || Bootstrap.isBuildAgent()) {
			pollingTask.startAsync();
		}
		if (Bootstrap.isServer()) {
			compressionTask.startAsync();
		}
		
		// Runs last, after the tasks have been started. The populator in getExtensions publishes
		// this same instance into node data.
		nodeTraits.update();

	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Unlike in start, the polling stop has no node-kind check. The compression stop repeats
		// the server-only condition that guards its start.
		JmxReporter.shutdownDefault();
		pollingTask.stopAsync();
		if (Bootstrap.isServer()) {
			compressionTask.stopAsync();
		}
		
		// The superclass runs last here, mirroring start, which calls it first.
		super.stop(context);
	}

	@Override
	public void settingChanged() {
		super.settingChanged();
	}

	@Override
	public Object[] getExtensions() {
		// Each call builds a new array with new contribution instances.
		return new Object[] {
				new MeasurementTab(),
				new CompositeConditionCreator(),
				new NodeCharacteristicsPopulator() {
					
					@Override
					public void populate(Map<String, Serializable> nodeData) {
						// Stores the shared nodeTraits object itself under NodeTraits.KEY. Because
						// the map holds Serializable values, the traits must be serializable to be
						// put there.
						nodeData.put(NodeTraits.KEY, nodeTraits);
					}
				},
				
				new RestResourceContribution() {
					
					@Override
					public Set<Class<?>> getResourceClasses() {
						// The REST contribution consists of exactly one resource class.
						return ImmutableSet.<Class<?>>of(MeasurementsResource.class);
					}
				},
				
				new GadgetProvider() {
					
					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return GridHeatmapGadget.class;
					}
				},
				new GadgetProvider() {
					
					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return ResourceHeatmapGadget.class;
					}
				},
				new GadgetProvider() {
					
					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return BuildMetricsGadget.class;
					}
				},	
				new GadgetProvider() {
					
					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return NodeMetricsGadget.class;
					}
				},						
		};
	}

	@Override
	public Class<?> getSettingClass() {
		return PluginSetting.class;
	}

	@Override
	public Class<?> getUserSettingClass() {
		return UserFilters.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.MEASUREMENT;
	}
	
	/**
	 * Looks the instance up through the global plugin manager rather than holding a static
	 * reference.
	 */
	public static MeasurementPlugin getInstance() {
		return PluginManager.instance.getPlugin(MeasurementPlugin.class);
	}
	


}
