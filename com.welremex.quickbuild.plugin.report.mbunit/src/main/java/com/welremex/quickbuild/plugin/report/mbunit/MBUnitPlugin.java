/*
 * Hooks MBUnit reporting into the report engine by overriding AbstractReportPlugin methods that
 * hand back classes or fresh instances. getAggregationSupport returns three objects: one names
 * MBUnitAggregator and clears stored aggregated report sets, one is an overview panel that links
 * to the stats tab, and one is that stats tab. None of them keeps a category of its own; each asks
 * the enclosing plugin through getReportCategory whenever it needs one. The overview's link and
 * the tab's title are tied together only by the shared string "MBUnit Aggregated".
 */
package com.welremex.quickbuild.plugin.report.mbunit;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.mbunit.aggregation.MBUnitAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.mbunit.aggregation.MBUnitAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.mbunit.aggregation.MBUnitAggregator;
import com.welremex.quickbuild.plugin.report.mbunit.gadget.FailedTestGadget;
import com.welremex.quickbuild.plugin.report.mbunit.gadget.MBAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.mbunit.gadget.MBAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.mbunit.gadget.MBOverviewGadget;
import com.welremex.quickbuild.plugin.report.mbunit.gadget.MBStatsGadget;
import com.welremex.quickbuild.plugin.report.mbunit.gadget.MBSummaryGadget;
import com.welremex.quickbuild.plugin.report.mbunit.rest.MBUnitRest;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

/**
 * Registers the MBUnit publish step, the REST resource, the gadgets and the aggregation views, all
 * sharing one report category.
 */
public class MBUnitPlugin extends AbstractReportPlugin {
	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return MBUnitPublisher.class;
	}
	
	@Override
	protected ReportCategory createCategory() {
	    // A new MBCategory is built on every call.
	    return new MBCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class[] {MBUnitRest.class};
	}

	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// The array is created as a raw Class[], which is why the unchecked conversion to Class<?
		// extends Gadget>[] compiles.
		return new Class[]{
			MBOverviewGadget.class, 
			MBSummaryGadget.class, 
			MBStatsGadget.class, 
			FailedTestGadget.class, 
			MBAggregatedOverviewGadget.class,
			MBAggregatedStatsGadget.class
		};
	}

	@Override
	protected Object[] getAggregationSupport() {
		// The entries have unrelated types, so the array is declared as Object[].
		return new Object[]{
            new AggregationSupport() {

                @Override
                public Class<? extends Aggregation> getAggregationClass() {
                    return MBUnitAggregator.class;
                }

                @Override
                public void cleanupAggregations(Configuration configuration) {
                	// Removes every aggregated report set stored for this configuration.
                	ReportCategory category = MBUnitPlugin.this.getReportCategory();
                    // The configuration decides which stored aggregation report sets are removed.
                    category.deleteAllReportSetsOfAggregation(configuration);
                }
            },
            new CategoryAggregationOverview() {
            	@Override
            	protected ReportCategory getCategory() {
            		return MBUnitPlugin.this.getReportCategory();
            	}
            	
				@Override
				protected String getToTab() {
					// The id is derived from the title "MBUnit Aggregated", so it has to stay in
					// step with getTitle below for the link to land on that tab.
					return Tab.title2id("MBUnit Aggregated");
				}

				@Override
				protected AbstractRenderer[] getRenderers() {
					// A new renderer is made on each call from the category current at that
					// moment.
					return new AbstractRenderer[]{new MBUnitAggregationOverviewRenderer(MBUnitPlugin.this.getReportCategory())};
				}
            },
            new CategoryAggregationStatsTab() {
				private static final long serialVersionUID = 1L;

				@Override
				public ReportCategory getCategory() {
					return MBUnitPlugin.this.getReportCategory();
				}

				@Override
				public String getTitle() {
					// This must match the title passed to Tab.title2id in the overview's getToTab,
					// or the overview link resolves to a tab id that does not exist.
					return "MBUnit Aggregated";
				}

				@Override
				protected AbstractRenderer[] getRenderers() {
					// Like the overview, this builds a fresh renderer on each call rather than
					// sharing one instance.
					return new AbstractRenderer[]{new MBUnitAggregationStatsRenderer(MBUnitPlugin.this.getReportCategory())};
				}

				@Override
				protected boolean isAggregationApplicable(Aggregation aggregation) {
					// Only an aggregation of exactly this aggregator class matches; a subclass,
					// such as another plugin's aggregator built on it, belongs to its own tab.
					return aggregation.getClass() == MBUnitAggregator.class;
				}
            }
        };
	}
	
}
