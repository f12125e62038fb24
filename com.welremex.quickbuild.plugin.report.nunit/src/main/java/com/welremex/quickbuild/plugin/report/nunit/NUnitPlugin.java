/*
 * Registers the NUnit report plugin with the report engine: the publish step class, a fresh
 * category, one REST resource and the dashboard gadget classes. getAggregationSupport returns
 * three contributions, and each reaches the shared category through getReportCategory. The first
 * is an aggregation support that binds NUnitAggregator and deletes the category's aggregation
 * report sets on cleanup. The second is an overview section that links to the "NUnit Aggregated"
 * tab, and the third is that tab, which renders aggregation stats only for plain NUnitAggregator
 * aggregations.
 */
package com.welremex.quickbuild.plugin.report.nunit;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.nunit.aggregation.NUnitAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.nunit.aggregation.NUnitAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.nunit.aggregation.NUnitAggregator;
import com.welremex.quickbuild.plugin.report.nunit.gadget.FailedTestGadget;
import com.welremex.quickbuild.plugin.report.nunit.gadget.NUnitAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.nunit.gadget.NUnitAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.nunit.gadget.NUnitOverviewGadget;
import com.welremex.quickbuild.plugin.report.nunit.gadget.NUnitStatsGadget;
import com.welremex.quickbuild.plugin.report.nunit.gadget.NUnitSummaryGadget;
import com.welremex.quickbuild.plugin.report.nunit.rest.NUnitRest;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

/**
 * The class-level unchecked suppression covers returning the raw Class array from getGadgetClasses
 * as the generic array type.
 */
@SuppressWarnings("unchecked")
public class NUnitPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return NUnitPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new NUnitCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {NUnitRest.class};
	}
	@SuppressWarnings("rawtypes")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// A raw Class array is used because Java cannot create an array of a generic type; the
		// listed order is the order in which the gadgets are handed to the engine.
		return new Class[] {
				NUnitOverviewGadget.class,
				NUnitSummaryGadget.class,
				NUnitStatsGadget.class,
				FailedTestGadget.class,
				NUnitAggregatedOverviewGadget.class,
				NUnitAggregatedStatsGadget.class
		};
	}

	@Override
	protected Object[] getAggregationSupport() {
		// The contributions are returned as plain Objects. Each anonymous class calls
		// getReportCategory whenever it needs the category, so none of them captures the category
		// at construction.
		return new Object[] {
			new AggregationSupport() {

			@Override
			public Class<? extends Aggregation> getAggregationClass() {
				return NUnitAggregator.class;
			}

			@Override
			public void cleanupAggregations(Configuration configuration) {
				ReportCategory category = getReportCategory();
				// Cleanup is delegated to the category, which removes the report sets it stored
				// for aggregations of the given configuration.
				category.deleteAllReportSetsOfAggregation(configuration);
			}
		},
		new CategoryAggregationOverview() {

			@Override
			protected ReportCategory getCategory() {
				return getReportCategory();
			}

			@Override
			protected String getToTab() {
				// The tab id comes from the same title that the stats tab returns from getTitle
				// below, so the overview links to that tab; changing one title without the other
				// would break the link.
				return Tab.title2id("NUnit Aggregated");
			}

			@Override
			protected AbstractRenderer[] getRenderers() {
				// Each call builds a new renderer bound to the current category.
				return new AbstractRenderer[] {
					new NUnitAggregationOverviewRenderer(getReportCategory())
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
				return "NUnit Aggregated";
			}

			@Override
			protected AbstractRenderer[] getRenderers() {
				return new AbstractRenderer[]{
					new NUnitAggregationStatsRenderer(getReportCategory())
				};
			}
			
			@Override
			protected boolean isAggregationApplicable(Aggregation aggregation) {
				// Only an aggregation of exactly this aggregator class matches; a subclass,
				// such as another plugin's aggregator built on it, belongs to its own tab.
				return aggregation.getClass() == NUnitAggregator.class;
			}
		}
		};
	}	
}
