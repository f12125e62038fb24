/*
 * Connects the Fxcop report to the report engine. It supplies the publish step class, a new
 * FxcopCategory, one REST resource, five gadget classes and three aggregation contributions. Each
 * contribution is an anonymous class that gets the category through the inherited
 * getReportCategory() instead of creating its own. The overview and the stats tab both hand that
 * category to a renderer.
 */
package com.welremex.quickbuild.plugin.report.fxcop;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.fxcop.aggregation.FxcopAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.fxcop.aggregation.FxcopAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.fxcop.aggregation.FxcopAggregator;
import com.welremex.quickbuild.plugin.report.fxcop.gadget.FxcopAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.fxcop.gadget.FxcopAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.fxcop.gadget.FxcopOverviewGadget;
import com.welremex.quickbuild.plugin.report.fxcop.gadget.FxcopStatsGadget;
import com.welremex.quickbuild.plugin.report.fxcop.gadget.FxcopTopIssuedGadget;
import com.welremex.quickbuild.plugin.report.fxcop.rest.FxcopRest;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class FxcopPlugin extends AbstractReportPlugin {
	
	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return FxcopPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		// A new category is built on each call, and its constructor reads setting.xml.
		return new FxcopCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class[]{FxcopRest.class};
	}

	/**
	 * The raw Class array is returned as an array of Gadget subclasses, which is why the unchecked
	 * warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[]{
				FxcopOverviewGadget.class, 
				FxcopTopIssuedGadget.class, 
				FxcopStatsGadget.class, 
				FxcopAggregatedOverviewGadget.class, 
				FxcopAggregatedStatsGadget.class,
				};
	}

	@Override
	protected Object[] getAggregationSupport() {
		// The array is Object[] so that three unrelated contribution types can travel together:
		// aggregation support, an overview and a stats tab.
		return new Object[]{
				new AggregationSupport() {
					@Override
					public Class<? extends Aggregation> getAggregationClass() {
						return FxcopAggregator.class;
					}

					@Override
					public void cleanupAggregations(Configuration build) {
						ReportCategory category = getReportCategory();
						// Removes every report set the category holds for aggregations of the
						// given build.
						category.deleteAllReportSetsOfAggregation(build);
					}
				},
				new CategoryAggregationOverview() {
					@Override
					protected ReportCategory getCategory() {
						return getReportCategory();
					}

					@Override
					protected String getToTab() {
						// The tab id comes from the same "Fxcop Aggregated" title that the stats
						// tab below returns, which lets the overview point at that tab. Changing
						// one title without the other breaks the link.
						return Tab.title2id("Fxcop Aggregated");
					}

					@Override
					protected AbstractRenderer[] getRenderers() {
						return new AbstractRenderer[]{
								new FxcopAggregationOverviewRenderer(getReportCategory())
						};
					}
				},
				new CategoryAggregationStatsTab() {
					private static final long serialVersionUID = 1L;

					@Override
					public ReportCategory getCategory() {
						return getReportCategory();
					}

					@Override
					public String getTitle() {
						return "Fxcop Aggregated";
					}

					@Override
					protected AbstractRenderer[] getRenderers() {
						return new AbstractRenderer[]{
								new FxcopAggregationStatsRenderer(getReportCategory())
						};
					}

					@Override
					protected boolean isAggregationApplicable(Aggregation aggregation) {
						// This is an exact class comparison, so a subclass of FxcopAggregator is
						// not treated as applicable.
						return aggregation.getClass() == FxcopAggregator.class;
					}
				}
		};
	}
	
}
