/*
 * Base for aggregated overview gadgets: it finds the plugin that declares the concrete gadget
 * subclass, uses that plugin's report category to build a pie chart renderer, and accepts only
 * aggregations whose class is that plugin's aggregator class. The plugin lookup runs again on
 * every call, since nothing is cached in fields.
 */
package com.welremex.quickbuild.plugin.report.xunit.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;

public abstract class XUnitAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;
	
	protected Class<? extends AbstractReportPlugin> getPluginClass() {
		// getClass() gives the runtime subclass, so each plugin's own gadget subclass resolves to
		// that plugin.
		Plugin plugin = PluginManager.instance.getDeclaringPlugin(getClass());
		return (Class<? extends AbstractReportPlugin>) plugin.getClass();
	}
	
	protected Class<? extends Aggregation> getAggratorClass() {
		Class<? extends AbstractReportPlugin> pluginClass = getPluginClass();
		return GadgetHelper.getAggregatorClass(pluginClass);
	}

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(getPluginClass());
		return new XUnitAggregatedPieChartRenderer(category);
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Exact class equality, so an aggregation whose class is a subclass of the aggregator
		// class is not accepted.
		return aggregation.getClass() == getAggratorClass();
	}
}
