/*
 * Registers the JaCoCo report plugin with the report engine by naming its parts: publish step,
 * configuration setting class, report category, dashboard gadgets, aggregation support and a REST
 * resource. The engine calls these hooks. The anonymous aggregation objects reach the category
 * through JacocoPlugin.this.getReportCategory() at each call, so they all work on whatever
 * category the plugin currently returns rather than holding their own.
 */
package com.welremex.quickbuild.plugin.report.jacoco;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.jacoco.aggregation.JacocoAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.jacoco.aggregation.JacocoAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.jacoco.aggregation.JacocoAggregator;
import com.welremex.quickbuild.plugin.report.jacoco.gadget.JacocoAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.jacoco.gadget.JacocoAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.jacoco.gadget.JacocoLeastCoveredClassGadget;
import com.welremex.quickbuild.plugin.report.jacoco.gadget.JacocoOverviewGadget;
import com.welremex.quickbuild.plugin.report.jacoco.gadget.JacocoStatsGadget;
import com.welremex.quickbuild.plugin.report.jacoco.rest.JacocoRest;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class JacocoPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return JacocoPublisher.class;
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		return JacocoPluginSetting.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new JacocoCategory();
	}

	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// The raw array is returned as Class<? extends Gadget>[] without a check, so each entry
		// added here must be a Gadget class.
		return new Class[] {
				JacocoOverviewGadget.class,
				JacocoLeastCoveredClassGadget.class,
				JacocoStatsGadget.class,
				JacocoAggregatedOverviewGadget.class,
				JacocoAggregatedStatsGadget.class
		};
	}

	@Override
	protected Object[] getAggregationSupport() {
		// There are three contributions: aggregator registration with cleanup, an overview panel,
		// and a stats tab. Each one is tied to the JaCoCo category.
		return new Object[] {
				new AggregationSupport() {
					@Override
					public Class<? extends Aggregation> getAggregationClass() {
						return JacocoAggregator.class;
					}

					@Override
					public void cleanupAggregations(Configuration configuration) {
						// Deletes the aggregation report sets that the category keeps for the
						// given configuration.
						ReportCategory category = JacocoPlugin.this.getReportCategory();
						category.deleteAllReportSetsOfAggregation(configuration);
					}
				},
				new CategoryAggregationOverview() {

					@Override
					protected ReportCategory getCategory() {
						return JacocoPlugin.this.getReportCategory();
					}

					@Override
					protected String getToTab() {
						// This id comes from the same "JaCoCo Aggregated" title that the stats tab
						// below returns from getTitle. The two strings must stay equal for the
						// overview to target that tab.
						return Tab.title2id("JaCoCo Aggregated");
					}

					@Override
					protected AbstractRenderer[] getRenderers() {
						// Renderers are created on each call, each bound to the category returned
						// at that moment.
						return new AbstractRenderer[] {
								new JacocoAggregationOverviewRenderer(JacocoPlugin.this.getReportCategory())
						};
					}

				},
				new CategoryAggregationStatsTab() {
					private static final long serialVersionUID = 1L;

					@Override
					public ReportCategory getCategory() {
						return JacocoPlugin.this.getReportCategory();
					}

					@Override
					public String getTitle() {
						return "JaCoCo Aggregated";
					}

					@Override
					protected AbstractRenderer[] getRenderers() {
						return new AbstractRenderer[] {
								new JacocoAggregationStatsRenderer(JacocoPlugin.this.getReportCategory())
						};
					}

					@Override
					protected boolean isAggregationApplicable(Aggregation aggregation) {
						// Only an aggregation of exactly this aggregator class matches; a subclass,
						// such as another plugin's aggregator built on it, belongs to its own tab.
						return aggregation.getClass() == JacocoAggregator.class;
					}

				}
		};
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		// JacocoRest is the only REST resource class this plugin contributes.
		return new Class<?>[] { JacocoRest.class };
	}

}
