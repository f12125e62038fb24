/*
 * Plugs PMD reports into the report engine. It names the publish step, category, REST resource and
 * gadget classes, and supplies three aggregation contributions. Each contribution gets its
 * category through the enclosing plugin's getReportCategory() at call time, so all of them share
 * the category built by createCategory. The overview and stats contributions both use the "PMD
 * Aggregated" title and each builds a fresh PMD renderer for that category.
 */
package com.welremex.quickbuild.plugin.report.pmd;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.pmd.aggregation.PMDAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.pmd.aggregation.PMDAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.pmd.aggregation.PMDAggregator;
import com.welremex.quickbuild.plugin.report.pmd.gadget.PMDAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.pmd.gadget.PMDAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.pmd.gadget.PMDOverviewGadget;
import com.welremex.quickbuild.plugin.report.pmd.gadget.PMDStatsGadget;
import com.welremex.quickbuild.plugin.report.pmd.gadget.PMDSummaryGadget;
import com.welremex.quickbuild.plugin.report.pmd.rest.PMDRest;
import com.welremex.quickbuild.stepsupport.Step;

public class PMDPlugin extends AbstractReportPlugin  {
	
	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return PMDPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new PMDCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[]{PMDRest.class};
	}

	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// A raw Class array is used because Java does not allow creating an array of a generic
		// type such as Class<? extends Gadget>[].
		return new Class[] {
				PMDOverviewGadget.class,
				PMDSummaryGadget.class,
				PMDStatsGadget.class,
				PMDAggregatedOverviewGadget.class,
				PMDAggregatedStatsGadget.class
		};
	}

	@Override
	protected Object[] getAggregationSupport() {
		// The array order is support, overview, stats tab; entries are typed Object because the
		// three contributions share no common type here.
		return new Object[] {					
			new AggregationSupport() {

				@Override
				public Class<? extends Aggregation> getAggregationClass() {
					return PMDAggregator.class;
				}

				@Override
				public void cleanupAggregations(Configuration config) {
					ReportCategory category = getReportCategory();
					// Cleanup removes every report set that aggregations of this category stored
					// for the given configuration.
					category.deleteAllReportSetsOfAggregation(config);

				}
				
			},
			new CategoryAggregationOverview() {

				@Override
				protected ReportCategory getCategory() {
					return getReportCategory();
				}

				@Override
				protected String getToTab() {
					// Same text as the stats tab's getTitle below; getToTab names the tab this
					// overview targets.
					return "PMD Aggregated";
				}
				
				@Override
				public AbstractRenderer[] getRenderers() {
					return new AbstractRenderer[]{new PMDAggregationOverviewRenderer(getReportCategory())};
				}
			},
				
			new CategoryAggregationStatsTab() {

				// Needed because the anonymous tab class is serialized separately from the plugin.
				private static final long serialVersionUID = 1L;

				@Override
				public ReportCategory getCategory() {
					return getReportCategory();
				}

				@Override
				public String getTitle() {
					return "PMD Aggregated";
				}			

				@Override
				public AbstractRenderer[] getRenderers() {
					return new AbstractRenderer[]{new PMDAggregationStatsRenderer(getReportCategory())};
				}
				@Override
				protected boolean isAggregationApplicable(Aggregation aggregation) {
					// Only an aggregation of exactly this aggregator class matches; a subclass,
					// such as another plugin's aggregator built on it, belongs to its own tab.
					return aggregation.getClass() == PMDAggregator.class;
				}
			},
		};
	}
}
