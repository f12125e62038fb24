/*
 * Registers the JUnit report plugin with the report engine by naming its publishing step, REST
 * resource, dashboard gadgets, report category and setting class. Aggregation support is returned
 * as three anonymous objects that reach the category through getReportCategory. One deletes an
 * aggregation configuration's report sets, one links the aggregation overview to the stats tab,
 * and one is that tab, limited to JUnitAggregator itself.
 */
package com.welremex.quickbuild.plugin.report.junit;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.junit.aggregation.JUnitAggregator;
import com.welremex.quickbuild.plugin.report.junit.gadget.FailedReportGadget;
import com.welremex.quickbuild.plugin.report.junit.gadget.JUnitAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.junit.gadget.JUnitAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.junit.gadget.JUnitAggregationTableGadget;
import com.welremex.quickbuild.plugin.report.junit.gadget.JUnitOverviewGadget;
import com.welremex.quickbuild.plugin.report.junit.gadget.JUnitStatsGadget;
import com.welremex.quickbuild.plugin.report.junit.gadget.JUnitSummaryGadget;
import com.welremex.quickbuild.plugin.report.junit.rest.JUnitRest;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class JUnitPlugin extends AbstractReportPlugin {
	
	/**
	 * Shared tab title: the stats tab shows it, and the overview turns it into a tab id with
	 * Tab.title2id, so both must use this constant for the link to reach the tab.
	 */
	final static String JUNIT_AGGREGATION_STATS_TAB = "JUnit Aggregated";
	
	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return JUnitPublisher.class;
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] { JUnitRest.class };
	}

	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// Built as a raw array because Java cannot create an array of Class<? extends Gadget>
		// directly, which makes this an unchecked conversion.
		return new Class[] { JUnitOverviewGadget.class, JUnitSummaryGadget.class, JUnitStatsGadget.class, FailedReportGadget.class, 
				JUnitAggregatedOverviewGadget.class, JUnitAggregatedStatsGadget.class, JUnitAggregationTableGadget.class };
	}
	
	@Override
	protected Object[] getAggregationSupport() {
		// Each entry is an anonymous subclass that calls JUnitPlugin.this.getReportCategory() on
		// every use instead of capturing a category when the array is built.
		return new Object[] { 
				// JUnit aggregation support
				new AggregationSupport() {

					@Override
					public Class<? extends Aggregation> getAggregationClass() {
						return JUnitAggregator.class;
					}

					@Override
					public void cleanupAggregations(Configuration aggregationConfiguration) {
						// Deletes every report set of the given aggregation configuration from
						// this category, so none of its aggregated JUnit data remains.
						ReportCategory category = JUnitPlugin.this.getReportCategory();
						category.deleteAllReportSetsOfAggregation(aggregationConfiguration);
					}
					
				},
				
				// JUnit aggregation web...
				new CategoryAggregationOverview() {

					@Override
					protected ReportCategory getCategory() {
						return JUnitPlugin.this.getReportCategory();
					}

					@Override
					protected String getToTab() {
						return Tab.title2id(JUNIT_AGGREGATION_STATS_TAB);
					}
					
				},
				
				new CategoryAggregationStatsTab() {

					private static final long serialVersionUID = 1L;

					@Override
					protected String getTitle() {
						return JUNIT_AGGREGATION_STATS_TAB;
					}
					
					@Override
					public ReportCategory getCategory() {
						return JUnitPlugin.this.getReportCategory();
					}
					
					@Override
					protected boolean isAggregationApplicable(Aggregation aggregation) {
						// Only an aggregation of exactly this aggregator class matches; a subclass,
						// such as another plugin's aggregator built on it, belongs to its own tab.
						return aggregation.getClass() == JUnitAggregator.class;
					}
				}	
				
		};
	}

	@Override
	protected ReportCategory createCategory() {
		return new JUnitCategory();
	}

	@Override
	public Class<?> getSettingClass() {
		return PluginSetting.class;
	}

}
