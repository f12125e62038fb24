/*
 * Resolves, for a report plugin class, the aggregator class and statistics tab name that its
 * registered AbstractTestReportPlugin instance supplies, so the xUnit gadgets share one lookup.
 */
package com.welremex.quickbuild.plugin.report.xunit.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.xunit.AbstractTestReportPlugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;

public class GadgetHelper {
	
	private GadgetHelper() {}

	/**
	 * A plugin class outside the AbstractTestReportPlugin hierarchy makes this throw
	 * UnsupportedOperationException, so callers get no fallback aggregator.
	 */
	public static Class<? extends Aggregation> getAggregatorClass(Class<? extends AbstractReportPlugin> pluginClass) {
		if (AbstractTestReportPlugin.class.isAssignableFrom(pluginClass)) {
			AbstractTestReportPlugin plugin = (AbstractTestReportPlugin) PluginManager.instance.getPlugin(pluginClass);
			return plugin.getAggregatorClass();
		} else {
			throw new UnsupportedOperationException("The plugin " + pluginClass + " does not inherit from AbstractTestReportPlugin. "
					+ "Please override getAggregatorClass function.");
		}
		
	}
	
	
	public static String getAggregationStatsTabName(Class<? extends AbstractReportPlugin> pluginClass) {
		if (AbstractTestReportPlugin.class.isAssignableFrom(pluginClass)) {
			AbstractTestReportPlugin plugin = (AbstractTestReportPlugin) PluginManager.instance.getPlugin(pluginClass);
			return plugin.getStatsTabName();
		} else {
			// Unlike getAggregatorClass, a plugin that is not a test report plugin yields null
			// here rather than an exception.
			return null;
		}
	}
}
