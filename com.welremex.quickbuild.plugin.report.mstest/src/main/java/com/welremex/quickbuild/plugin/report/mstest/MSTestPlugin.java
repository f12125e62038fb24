/*
 * Plugs MSTest reporting into the report engine by overriding the hooks of AbstractReportPlugin.
 * These hooks supply the publish step, the report category, the REST resource, the dashboard
 * gadgets and the aggregation contributions. All three aggregation objects reach the enclosing
 * plugin's getReportCategory(), so they read and clean the same category. The overview and the
 * stats tab are tied by a shared title string.
 */
package com.welremex.quickbuild.plugin.report.mstest;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.mstest.aggregation.MSTestAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.mstest.aggregation.MSTestAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.mstest.aggregation.MSTestAggregator;
import com.welremex.quickbuild.plugin.report.mstest.gadget.FailedTestGadget;
import com.welremex.quickbuild.plugin.report.mstest.gadget.MSTestAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.mstest.gadget.MSTestAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.mstest.gadget.MSTestOverviewGadget;
import com.welremex.quickbuild.plugin.report.mstest.gadget.MSTestStatsGadget;
import com.welremex.quickbuild.plugin.report.mstest.gadget.MSTestSummaryGadget;
import com.welremex.quickbuild.plugin.report.mstest.rest.MSTestRest;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class MSTestPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		// Step type that publishes MSTest results into this plugin's category.
		return MSTestPublisher.class;
	}
	
	@Override
	protected ReportCategory createCategory() {
		// Builds a new MSTestCategory on every call; nothing is cached here.
		return new MSTestCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		// Only one REST resource class is exposed for this report type.
		Class<?>[] classes = {MSTestRest.class};
		return classes;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// Java cannot create a generic array directly, hence the raw Class[] and the unchecked
		// suppression.
		Class<? extends Gadget>[] classes = new Class[]{
				MSTestOverviewGadget.class,
				MSTestSummaryGadget.class,
				MSTestStatsGadget.class,
				FailedTestGadget.class,
				MSTestAggregatedOverviewGadget.class,
				MSTestAggregatedStatsGadget.class,
		};
		return classes;
	}

	@Override
	protected Object[] getAggregationSupport() {
		// The array mixes unrelated types: an aggregation support, an overview contribution and a
		// stats tab. Object[] is the only common element type. Each is an anonymous class so it
		// can call the enclosing plugin's getReportCategory().
		Object[] objs = new Object[] {
				new AggregationSupport() {
					@SuppressWarnings("unchecked")
					@Override
					public Class<? extends Aggregation> getAggregationClass() {
						// MSTestAggregator is the class that computes aggregated MSTest data for
						// this category.
						return MSTestAggregator.class;
					}
					
					/**
					 * delete all report sets of this aggregation for the given configuration
					 */
					public void cleanupAggregations(Configuration configuration) {
						// Removes every stored aggregation report set of this category for the
						// configuration, not just one build's.
						ReportCategory category = getReportCategory();
						category.deleteAllReportSetsOfAggregation(configuration);
					}
				},
				new CategoryAggregationOverview() {
					
					@Override
					protected ReportCategory getCategory() {
						// Delegates to the plugin so the overview and the aggregator use one
						// category.
						return getReportCategory();
					}

					@Override
					protected String getToTab() {
						// Must stay equal to the stats tab title below ("MSTest Aggregated"),
						// since the overview links to the tab id derived from that title.
						return Tab.title2id("MSTest Aggregated");
					}

					@Override
					protected AbstractRenderer[] getRenderers() {
						// A fresh renderer is created per call and is bound to the plugin's
						// category.
						return new AbstractRenderer[]{
								new MSTestAggregationOverviewRenderer(getReportCategory())
						};
					}

				},				
				new CategoryAggregationStatsTab() {

					// Fixed serial version for this anonymous tab class.
					private static final long serialVersionUID = 1L;

					@Override
					public ReportCategory getCategory() {
						return getReportCategory();
					}

					@Override
					public String getTitle() {
						// Tab title; getToTab above derives its target id from this same string,
						// so both must change together.
						return "MSTest Aggregated";
					}

					protected AbstractRenderer[] getRenderers() {
						// Renders the aggregated stats using the same category as the overview
						// renderer.
						return new AbstractRenderer[] {
								new MSTestAggregationStatsRenderer(getReportCategory())
						};
					}
					
					@SuppressWarnings("unchecked")
					protected boolean isAggregationApplicable(Aggregation aggregation) {
						// Uses exact class equality rather than instanceof, so a subclass of
						// MSTestAggregator would not match. For example, only an aggregation whose
						// runtime class is MSTestAggregator itself returns true.
						return aggregation.getClass() == MSTestAggregator.class;
					}

				},
		};
		// The order of the returned objects is support, overview, then stats tab.
		return objs;
	}
}
