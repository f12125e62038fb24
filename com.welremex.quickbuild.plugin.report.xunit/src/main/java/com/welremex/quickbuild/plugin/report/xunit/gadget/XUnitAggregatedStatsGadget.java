/*
 * Base for aggregated line chart gadgets of xUnit plugins: the plugin declaring the concrete
 * subclass supplies the report category, the aggregator class used to filter aggregations, and the
 * statistics tab name. The renderer is an xUnit statistics renderer in simple mode, and the user
 * picks at least one indicator from a fixed list of four.
 */
package com.welremex.quickbuild.plugin.report.xunit.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.xunit.aggregator.XUnitAggregationStatsRenderer;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.List;

import javax.validation.constraints.Size;

public abstract class XUnitAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;
	
	protected Class<? extends AbstractReportPlugin> getPluginClass() {
		Plugin plugin = PluginManager.instance.getDeclaringPlugin(getClass());
		return (Class<? extends AbstractReportPlugin>) plugin.getClass();
	}
	

	
	@Override
	protected String getAggregatedTabName() {
		// Null when the declaring plugin is not an AbstractTestReportPlugin.
		return GadgetHelper.getAggregationStatsTabName(getPluginClass());
	}
	
	protected Class<? extends Aggregation> getAggregatorClass() {
		// Throws UnsupportedOperationException through GadgetHelper when the declaring plugin is
		// not a test report plugin.
		return GadgetHelper.getAggregatorClass(getPluginClass());
	}
	
	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Exact class match, so subclasses of the aggregator class are rejected.
		return (aggregation.getClass() == getAggregatorClass());
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer r = new XUnitAggregationStatsRenderer(ReportHelper.getCategory(getPluginClass())); 
		
		r.setSimpleMode(true);
		return r;
	}
	
	@Size(min=1)
	@Editable(order=400, name="Indicators")
	@ChoiceProvider("getAvailableIndicators")
	@Override
	public List<String> getIndicators() {
		return super.getIndicators();
	}
	
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList(
				"Success Rate",
				"Tests",
				"Failures",
				"Duration");
	}

}
