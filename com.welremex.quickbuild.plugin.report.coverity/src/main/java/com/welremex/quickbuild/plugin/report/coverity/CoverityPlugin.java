/*
 * Plugs the Coverity report into the report engine. It names CoverityPublisher as the publishing
 * step, creates the CoverityCategory, and registers one REST resource and three gadgets. Its
 * aggregation support combines three pieces: CoverityAggregator, an overview, and a stats tab.
 * Each piece reads the category through getReportCategory rather than holding its own, so every
 * aggregated view works on the category this plugin created.
 */
package com.welremex.quickbuild.plugin.report.coverity;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.coverity.aggregation.CoverityAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.coverity.aggregation.CoverityAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.coverity.aggregation.CoverityAggregator;
import com.welremex.quickbuild.plugin.report.coverity.gadget.CoverityStatsGadget;
import com.welremex.quickbuild.plugin.report.coverity.gadget.CoveritySummaryGadget;
import com.welremex.quickbuild.plugin.report.coverity.gadget.TopIssuedFilesGadget;
import com.welremex.quickbuild.plugin.report.coverity.rest.CoverityResource;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class CoverityPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return CoverityPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new CoverityCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {CoverityResource.class};
	}

	/**
	 * A generic array of Class<? extends Gadget> cannot be created directly, so a raw Class array
	 * is returned under an unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[] {
				CoverityStatsGadget.class, 
				CoveritySummaryGadget.class, 
				TopIssuedFilesGadget.class};
	}

	/**
	 * The three entries have unrelated types: an AggregationSupport, an overview and a stats tab.
	 * That is why the result is a plain Object array.
	 */
	@Override
	protected Object[] getAggregationSupport() {
		return new Object[] {
			new AggregationSupport() {
				@SuppressWarnings("unchecked")
				@Override
				public Class<? extends Aggregation> getAggregationClass() {
					return CoverityAggregator.class;
				}
			
				@Override
				public void cleanupAggregations(Configuration configuration) {
					// Cleanup for a configuration removes every aggregation report set it has in
					// this category, not only those of one aggregation run.
					ReportCategory category = CoverityPlugin.this.getReportCategory();
					category.deleteAllReportSetsOfAggregation(configuration);
				}
			},
			
			new CategoryAggregationOverview() {
				
				@Override
				protected ReportCategory getCategory() {
					return CoverityPlugin.this.getReportCategory();
				}
				
				@Override
				protected String getToTab() {
					// The id is built from the same title that the stats tab below returns from
					// getTitle. Changing one string without the other makes the two stop agreeing.
					return Tab.title2id("Coverity Aggregated");
				}
				
				@Override
				protected AbstractRenderer[] getRenderers() {
					// A fresh renderer is built on every call, each bound to the plugin's current
					// category.
					return new AbstractRenderer[] {
							new CoverityAggregationOverviewRenderer(CoverityPlugin.this.getReportCategory())
					};
				}
			}, 
			
			new CategoryAggregationStatsTab() {

				private static final long serialVersionUID = 1L;

				@Override
				protected boolean isAggregationApplicable(Aggregation aggregation) {
					// Only an aggregation of exactly this aggregator class matches; a subclass,
					// such as another plugin's aggregator built on it, belongs to its own tab.
					return aggregation.getClass() == CoverityAggregator.class;
				}
				
				@Override
				public ReportCategory getCategory() {
					return CoverityPlugin.this.getReportCategory();
				}
				
				@Override
				public String getTitle() {
					return "Coverity Aggregated";
				}
				
				@Override
				protected AbstractRenderer[] getRenderers() {
					return new AbstractRenderer[] {
							new CoverityAggregationStatsRenderer(CoverityPlugin.this.getReportCategory())
					};
				}
			}
		};
	}

}
