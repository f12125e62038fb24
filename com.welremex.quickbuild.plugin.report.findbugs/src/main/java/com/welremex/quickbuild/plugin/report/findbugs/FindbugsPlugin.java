/*
 * Plugs FindBugs into the report engine by overriding AbstractReportPlugin's factory methods: the
 * publish step class, the category, one REST resource, five gadget classes and three aggregation
 * contributions. The aggregation overview and stats tab both take the category from
 * getReportCategory. The overview finds the tab through the id that Tab.title2id derives from
 * AGGREGATION_STATS_TAB, which is also the tab's title, so renaming the constant keeps them in
 * step.
 */
package com.welremex.quickbuild.plugin.report.findbugs;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.findbugs.aggregation.FindBugsAggregator;
import com.welremex.quickbuild.plugin.report.findbugs.gadget.BugOverviewGadget;
import com.welremex.quickbuild.plugin.report.findbugs.gadget.BugStatsGadget;
import com.welremex.quickbuild.plugin.report.findbugs.gadget.BugSummaryGadget;
import com.welremex.quickbuild.plugin.report.findbugs.gadget.FindBugsAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.findbugs.gadget.FindBugsAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.findbugs.rest.FindBugsRest;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

/**
 * Publishes FindBugs BugCollection XML reports: build step, report tabs, statistics, aggregation, gadgets and the /findbugs REST resource.
 */
public class FindbugsPlugin extends AbstractReportPlugin {

	/**
	 * Title of the aggregated statistics tab; the aggregation overview links to it by the id
	 * derived from this title.
	 */
	static final String AGGREGATION_STATS_TAB = "FindBugs Aggregated";

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return FindbugsPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		// A new FindBugsCategory, and so a new read of setting.xml, is made on every call.
		return new FindBugsCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {FindBugsRest.class};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// A generic array cannot be created directly, so a raw Class array is returned under the
		// unchecked warning.
		return new Class[] {
			BugOverviewGadget.class, 
			BugSummaryGadget.class, 
			BugStatsGadget.class, 
			FindBugsAggregatedOverviewGadget.class, 
			FindBugsAggregatedStatsGadget.class};
	}

	/**
	 * The aggregation type with its cleanup, the aggregation overview and the aggregated stats tab.
	 */
	@Override
	protected Object[] getAggregationSupport() {
		return new Object[] {
			new AggregationSupport() {

				@Override
				public Class<? extends Aggregation> getAggregationClass() {
					return FindBugsAggregator.class;
				}

				@Override
				public void cleanupAggregations(Configuration configuration) {
					// Removes every report set the category stored for aggregations of this
					// configuration.
					getReportCategory().deleteAllReportSetsOfAggregation(configuration);
				}

			},
			new CategoryAggregationOverview() {

				@Override
				protected ReportCategory getCategory() {
					return getReportCategory();
				}

				@Override
				protected String getToTab() {
					// Derived from the same constant the stats tab returns as its title, so the
					// link matches that tab.
					return Tab.title2id(AGGREGATION_STATS_TAB);
				}
			},
			new CategoryAggregationStatsTab() {

				private static final long serialVersionUID = 1L;

				@Override
				public String getTitle() {
					return AGGREGATION_STATS_TAB;
				}

				@Override
				public ReportCategory getCategory() {
					return getReportCategory();
				}

				@Override
				protected boolean isAggregationApplicable(Aggregation aggregation) {
					// Exact class comparison, so a subclass of FindBugsAggregator is not
					// applicable.
					return aggregation.getClass() == FindBugsAggregator.class;
				}
			}
		};
	}
}

