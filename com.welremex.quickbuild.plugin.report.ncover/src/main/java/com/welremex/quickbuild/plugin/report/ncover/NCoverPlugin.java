/*
 * Registers the NCover report with the build server: its publish step, category, configuration
 * setting, REST resource and gadgets, plus aggregation support. Aggregation comes as three
 * cooperating objects, each of which fetches the plugin's report category when called. One
 * supplies the aggregator class and deletes aggregated report sets, one renders the overview, and
 * one renders the statistics tab that the overview points to.
 */
package com.welremex.quickbuild.plugin.report.ncover;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.ncover.aggregation.NCoverAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.ncover.aggregation.NCoverAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.ncover.aggregation.NCoverAggregator;
import com.welremex.quickbuild.plugin.report.ncover.gadget.NCoverAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.ncover.gadget.NCoverAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.ncover.gadget.NCoverOverviewGadget;
import com.welremex.quickbuild.plugin.report.ncover.gadget.NCoverStatsGadget;
import com.welremex.quickbuild.plugin.report.ncover.gadget.TopUncoveredGadget;
import com.welremex.quickbuild.plugin.report.ncover.rest.NCoverRest;
import com.welremex.quickbuild.plugin.report.ncover.setting.NCoverSetting;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class NCoverPlugin extends AbstractReportPlugin {

	/**
	 * The cast through Class<?> turns the class literal into the bounded wildcard type the base
	 * method declares. The cast is unchecked, so the warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected  Class<? extends Step> getPublishStepClass() {
		return (Class<? extends Step>) (Class<?>) NCoverPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new NCoverCategory();
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		return NCoverSetting.class;
	}
	
	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[]{NCoverRest.class};
	}
	
	/**
	 * The array is created raw because Java cannot create an array of a parameterized Class type,
	 * which makes the return unchecked.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[]{
				NCoverOverviewGadget.class,
				TopUncoveredGadget.class,
				NCoverStatsGadget.class,
				NCoverAggregatedOverviewGadget.class,
				NCoverAggregatedStatsGadget.class
		};
	}

	/**
	 * Returns the aggregation pieces in the order support, overview, stats tab. Each anonymous
	 * class reads the category through NCoverPlugin.this on every call rather than keeping its own
	 * reference.
	 */
	@Override
	protected Object[] getAggregationSupport() {
		AggregationSupport aggregationSupport = new AggregationSupport() {
			
			// Removes all aggregation report sets that the category holds for the given
			// configuration.
			@Override
			public void cleanupAggregations(Configuration configuration) {
				ReportCategory category = NCoverPlugin.this.getReportCategory();
				category.deleteAllReportSetsOfAggregation(configuration);
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public Class<? extends Aggregation> getAggregationClass() {
				return (Class<? extends Aggregation>) (Class<?>) NCoverAggregator.class;
			}
		};
		
		CategoryAggregationOverview aggregationOverview = new CategoryAggregationOverview() {
			
			@Override
			protected ReportCategory getCategory() {
				return NCoverPlugin.this.getReportCategory();
			}
			
			// Builds the id from the same title the stats tab returns from getTitle, so the
			// overview points at that tab. Changing one string without the other would break the
			// link.
			@Override
			protected String getToTab() {
				return Tab.title2id("NCover Aggregated");
			}

			// A new renderer bound to the current category is built on each call.
			@Override
			protected AbstractRenderer[] getRenderers() {
				return new AbstractRenderer[]{new NCoverAggregationOverviewRenderer(NCoverPlugin.this.getReportCategory())};
			}
			
		};
		
		CategoryAggregationStatsTab aggregationStats = new CategoryAggregationStatsTab() {
			private static final long serialVersionUID = 1L;

			@Override
			public ReportCategory getCategory() {
				return NCoverPlugin.this.getReportCategory();
			}

			@Override
			public String getTitle() {
				return "NCover Aggregated";
			}

			@Override
			protected AbstractRenderer[] getRenderers() {
				return new AbstractRenderer[]{new NCoverAggregationStatsRenderer(NCoverPlugin.this.getReportCategory())};
			}

			@Override
			protected boolean isAggregationApplicable(Aggregation aggregation) {
				// Only an aggregation of exactly this aggregator class matches; a subclass,
				// such as another plugin's aggregator built on it, belongs to its own tab.
				return aggregation.getClass() == NCoverAggregator.class;
			}
			
		};
		
		return new Object[]{aggregationSupport, aggregationOverview, aggregationStats};
	}
}
