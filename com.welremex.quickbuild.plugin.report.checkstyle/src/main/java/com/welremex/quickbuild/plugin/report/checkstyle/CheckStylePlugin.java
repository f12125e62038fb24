package com.welremex.quickbuild.plugin.report.checkstyle;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.checkstyle.aggregation.CheckStyleAggregator;
import com.welremex.quickbuild.plugin.report.checkstyle.gadget.CheckStyleAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.checkstyle.gadget.CheckStyleAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.checkstyle.gadget.CheckStyleOverviewGadget;
import com.welremex.quickbuild.plugin.report.checkstyle.gadget.CheckStyleStatsGadget;
import com.welremex.quickbuild.plugin.report.checkstyle.gadget.TopViolatedGadget;
import com.welremex.quickbuild.plugin.report.checkstyle.rest.CheckStyleRest;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class CheckStylePlugin extends AbstractReportPlugin {

	/**
	 * This title also yields the tab id used by the overview link, so both always agree.
	 */
	static final String CHECKSTYLE_AGGREGATION_STATS_TAB = "CheckStyle Aggregated";
	
	protected Class<? extends Step> getPublishStepClass() {
		return CheckStylePublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new CheckStyleCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {CheckStyleRest.class};
	}

	/**
	 * The raw Class array needs the unchecked suppression because Java cannot create an array of a
	 * generic type such as Class<? extends Gadget>.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[] {
			CheckStyleOverviewGadget.class, 
			TopViolatedGadget.class, 
			CheckStyleStatsGadget.class, 
			CheckStyleAggregatedOverviewGadget.class, 
			CheckStyleAggregatedStatsGadget.class};
	}

	/**
	 * Supplies three contributions: the aggregation type with its cleanup, the overview panel and
	 * the aggregated stats tab.
	 */
	@Override
	protected Object[] getAggregationSupport() {
		return new Object[] {
			new AggregationSupport() {
				
				@SuppressWarnings("unchecked")
				@Override
				public Class<? extends Aggregation> getAggregationClass() {
					return CheckStyleAggregator.class;
				}		
				
				@Override
				public void cleanupAggregations(Configuration configuration) {
					// Cleanup removes every report set of this category that belongs to the
					// aggregation of the given configuration.
					ReportCategory category = getReportCategory();
					category.deleteAllReportSetsOfAggregation(configuration);						
				}
				
			}, 
			new CategoryAggregationOverview() {

				@Override
				protected ReportCategory getCategory() {
					return getReportCategory();
				}

				// The overview points to the stats tab through the id derived from the shared
				// title constant.
				@Override
				protected String getToTab() {
					return Tab.title2id(CHECKSTYLE_AGGREGATION_STATS_TAB);
				}
			},	
			new CategoryAggregationStatsTab() {
				
				// Fixes the serialized form of this anonymous tab class.
				private static final long serialVersionUID = 1L;

				@Override
				public String getTitle() {
					return CHECKSTYLE_AGGREGATION_STATS_TAB;
				}

				@Override
				public ReportCategory getCategory() {
					return getReportCategory();
				}
				
				@Override
				protected boolean isAggregationApplicable(Aggregation aggregation) {
					return aggregation.getClass() == CheckStyleAggregator.class;
				}
			}
		};
	}

}
