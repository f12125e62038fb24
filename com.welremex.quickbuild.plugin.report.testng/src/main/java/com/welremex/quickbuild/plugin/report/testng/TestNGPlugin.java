/*
 * Wires the TestNG report into the report-plugin framework by naming the publish step, the
 * category, the REST resource and the gadgets, and by contributing aggregation support. Each
 * aggregation contribution gets the category through the enclosing plugin's getReportCategory
 * instead of creating one of its own.
 */
package com.welremex.quickbuild.plugin.report.testng;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.testng.aggregation.TestNGAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.testng.aggregation.TestNGAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.testng.aggregation.TestNGAggregator;
import com.welremex.quickbuild.plugin.report.testng.gadget.FailedMethodGadget;
import com.welremex.quickbuild.plugin.report.testng.gadget.TestNGAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.testng.gadget.TestNGAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.testng.gadget.TestNGOverviewGadget;
import com.welremex.quickbuild.plugin.report.testng.gadget.TestNGStatsGadget;
import com.welremex.quickbuild.plugin.report.testng.gadget.TestNGSummaryGadget;
import com.welremex.quickbuild.plugin.report.testng.rest.TestNGRest;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

/**
 * TestNGPlugin is a QuickBuild plugin to generate and publish TestNG report on web UI.
 * 
 * 
 */
@SuppressWarnings("unchecked")
public class TestNGPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		// The double cast through raw Class lets TestNGPublisher be returned under the Step
		// wildcard type; the class-level unchecked suppression covers it.
		return (Class<? extends Step>) (Class) TestNGPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		// A fresh TestNGCategory is built here, and its constructor reads setting.xml.
		return new TestNGCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] { TestNGRest.class };
	}

	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// Six gadget classes are listed: overview, summary, stats and failed-method gadgets, plus
		// aggregated overview and aggregated stats gadgets.
		return new Class[] { 
				TestNGOverviewGadget.class,
				TestNGSummaryGadget.class,
				TestNGStatsGadget.class,
				FailedMethodGadget.class,
				TestNGAggregatedOverviewGadget.class,
				TestNGAggregatedStatsGadget.class,
				};
	}

	@Override
	protected Object[] getAggregationSupport() {
		// There are three contributions: the aggregation type with its cleanup, an overview panel
		// and a stats tab. The last two each render through an aggregation-specific renderer.
		return new Object[] { 
				new AggregationSupport(){

					@Override
					public Class<? extends Aggregation> getAggregationClass() {
						return (Class<? extends Aggregation>) (Class) TestNGAggregator.class;
					}

					@Override
					public void cleanupAggregations(Configuration configuration) {
						// Cleanup removes every report set this category holds for aggregations of
						// the given configuration.
						ReportCategory category = TestNGPlugin.this.getReportCategory();
						category.deleteAllReportSetsOfAggregation(configuration);
					}
					
				}, 
				new CategoryAggregationOverview(){

							@Override
							protected ReportCategory getCategory() {
								return TestNGPlugin.this.getReportCategory();
							}

							@Override
							protected String getToTab() {
								// The tab id is derived from the same title that the stats tab
								// below returns, so the two strings must stay equal for the ids to
								// agree.
								return Tab.title2id("TestNG Aggregated");
							}

							@Override
							protected AbstractRenderer[] getRenderers() {
								return new AbstractRenderer[] { new TestNGAggregationOverviewRenderer(TestNGPlugin.this.getReportCategory()) };
							}
					
				},
				new CategoryAggregationStatsTab() {

							private static final long serialVersionUID = 1L;

							@Override
							public ReportCategory getCategory() {
								return TestNGPlugin.this.getReportCategory();
							}

							@Override
							public String getTitle() {
								return "TestNG Aggregated";
							}

							@Override
							protected AbstractRenderer[] getRenderers() {
								return new AbstractRenderer[] {new TestNGAggregationStatsRenderer(TestNGPlugin.this.getReportCategory())};
							}

							@Override
							protected boolean isAggregationApplicable(
									Aggregation aggregation) {
								// This is an exact class comparison: only TestNGAggregator itself
								// qualifies, not its subclasses.
								return aggregation.getClass() == TestNGAggregator.class;
							}

				}};
	}

}
