/*
 * Registers Busted test reports with the shared test-report plugin base by naming the publish
 * step, the category, the REST resource and the gadgets, and by contributing three aggregation
 * pieces. These pieces are an aggregation support, an aggregation overview and an aggregated stats
 * tab. Each piece reaches the category through getReportCategory on the enclosing plugin. The
 * stats tab's title and the overview's link target both come from BUSTED_AGG_TAB, the target being
 * converted with Tab.title2id, so the overview links to that tab.
 */
package com.welremex.quickbuild.plugin.report.busted;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.busted.aggregation.BustedAggregator;
import com.welremex.quickbuild.plugin.report.busted.gadget.BustedAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.busted.gadget.BustedAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.busted.gadget.BustedAggregationTableGadget;
import com.welremex.quickbuild.plugin.report.busted.gadget.BustedOverviewGadget;
import com.welremex.quickbuild.plugin.report.busted.gadget.BustedStatsGadget;
import com.welremex.quickbuild.plugin.report.busted.gadget.BustedSummaryGadget;
import com.welremex.quickbuild.plugin.report.busted.rest.BustedRest;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.xunit.AbstractTestReportPlugin;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class BustedPlugin extends AbstractTestReportPlugin {

	/**
	 * Used both as the stats tab title and as the overview's link target, so editing it changes
	 * both and keeps them matched.
	 */
	private static final String BUSTED_AGG_TAB = "Busted Aggregated";

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return BustedPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new BustedCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class[] {BustedRest.class};
	}
    
	/**
	 * Unchecked because Java cannot create an array of a generic Class type, so a raw Class array
	 * is returned instead.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[] {
				BustedOverviewGadget.class,
				BustedStatsGadget.class,
				BustedSummaryGadget.class,
				BustedAggregatedOverviewGadget.class,
				BustedAggregatedStatsGadget.class,
				BustedAggregationTableGadget.class};
	}

	@Override
	protected Object[] getAggregationSupport() {
		return new Object[] {
				new AggregationSupport() {
					
					@Override
					public Class<? extends Aggregation> getAggregationClass() {
						return BustedAggregator.class;
					}

					@Override
					public void cleanupAggregations(Configuration configuration) {
						// Removes the category's aggregation report sets for the given
						// configuration when its aggregations are cleaned up.
						ReportCategory category = BustedPlugin.this.getReportCategory();
						category.deleteAllReportSetsOfAggregation(configuration);
					}
				},
				
				new CategoryAggregationOverview() {
					
					@Override
					protected ReportCategory getCategory() {
						return BustedPlugin.this.getReportCategory();
					}
					
					@Override
					protected String getToTab() {
						return Tab.title2id(BUSTED_AGG_TAB);
					}
				},
				
				new CategoryAggregationStatsTab() {
					
					private static final long serialVersionUID = 1L;

					@Override
					protected String getTitle() {
						return BUSTED_AGG_TAB;
					}
					
					@Override
					public ReportCategory getCategory() {
						return BustedPlugin.this.getReportCategory();
					}
					
					@Override
					protected boolean isAggregationApplicable(Aggregation aggregation) {
						// This is an exact class match rather than instanceof, so a plain
						// JUnitAggregator or any subclass of BustedAggregator does not count as
						// applicable here.
						return aggregation.getClass() == BustedAggregator.class;
					}
				}
		};
	}
}
