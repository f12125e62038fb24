/*
 * Plugs the EMMA coverage report into the host as a report plugin. It names the publish step, the
 * category, the REST resource, the gadgets and the settings class, and it supplies three
 * aggregation hooks. Each hook calls getReportCategory() when it runs instead of keeping a
 * category of its own, so all three work on the category the plugin built through createCategory.
 * The aggregated overview links to the aggregated stats tab by matching that tab's title.
 */
package com.welremex.quickbuild.plugin.report.emma;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.emma.aggregation.EMMAAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.emma.aggregation.EMMAAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.emma.aggregation.EMMAAggregator;
import com.welremex.quickbuild.plugin.report.emma.gadget.EMMAAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.emma.gadget.EMMAAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.emma.gadget.EMMAOverviewGadget;
import com.welremex.quickbuild.plugin.report.emma.gadget.EMMAStatsGadget;
import com.welremex.quickbuild.plugin.report.emma.gadget.EMMASummaryGadget;
import com.welremex.quickbuild.plugin.report.emma.rest.EMMARest;
import com.welremex.quickbuild.plugin.report.emma.setting.EMMAPluginSetting;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class EMMAPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return EMMAPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		// Each call builds a new category, and the EMMACategory constructor loads the category's
		// setting.xml.
		return new EMMACategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] { EMMARest.class };
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// A generic Class array cannot be created directly, so a raw Class array is returned under
		// the unchecked suppression.
		return new Class[] {EMMAOverviewGadget.class, EMMASummaryGadget.class, EMMAStatsGadget.class,
				EMMAAggregatedOverviewGadget.class, EMMAAggregatedStatsGadget.class};
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		return EMMAPluginSetting.class;
	}

	@Override
	protected Object[] getAggregationSupport() {
		// Returns three hooks: the aggregation type with its cleanup, the aggregated overview
		// panel and the aggregated stats tab.
		return new Object[]{
			new AggregationSupport() {
				
				@Override
				public Class<? extends Aggregation> getAggregationClass() {
					return EMMAAggregator.class;
				}
				
				@Override
				public void cleanupAggregations(Configuration configuration) {
					ReportCategory category = getReportCategory();
					// Removes every report set stored for this configuration's aggregations in the
					// EMMA category.
					category.deleteAllReportSetsOfAggregation(configuration);
				}
			}, new CategoryAggregationOverview() {
				
				@Override
				protected ReportCategory getCategory() {
					return getReportCategory();
				}
				
				@Override
				protected String getToTab() {
					// The tab id comes from the same "EMMA Aggregated" title that the stats tab
					// below returns. The overview's link reaches that tab only while the two
					// strings stay identical.
					return Tab.title2id("EMMA Aggregated");
				}
				
				@Override
				protected AbstractRenderer[] getRenderers() {
					return new AbstractRenderer[]{
						new EMMAAggregationOverviewRenderer(getReportCategory())
					};
				}
			}, new CategoryAggregationStatsTab() {
				
				private static final long serialVersionUID = 1L;

				@Override
				public	ReportCategory getCategory() {
					return getReportCategory();
				}

				@Override
				public String getTitle() {
					return "EMMA Aggregated";
				}

				@Override
				protected AbstractRenderer[] getRenderers() {
					return new AbstractRenderer[] {
						new EMMAAggregationStatsRenderer(getReportCategory())
					};
				}

				@Override
				protected boolean isAggregationApplicable(Aggregation aggregation) {
					// The classes are compared exactly, so an instance of a subclass of
					// EMMAAggregator is not accepted.
					return aggregation.getClass() == EMMAAggregator.class;
				}
				
			}
		};
	}

}
