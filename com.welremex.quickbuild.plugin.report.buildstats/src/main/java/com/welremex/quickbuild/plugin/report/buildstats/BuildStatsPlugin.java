package com.welremex.quickbuild.plugin.report.buildstats;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildOverviewContribution;
import com.welremex.quickbuild.extensionpoint.BuildSummaryContribution;
import com.welremex.quickbuild.extensionpoint.BuildTabContribution;
import com.welremex.quickbuild.extensionpoint.StatisticsSupport;
import com.welremex.quickbuild.extensionpoint.StatisticsTabContribution;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.report.buildstats.gadget.BuildStatsGadget;
import com.welremex.quickbuild.plugin.report.buildstats.web.StepReportTab;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.GroupingTab;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.Collections;
import java.util.List;

/**
 * Build and step statistics of a configuration: a statistics tab charting build duration and
 * success rate and the duration of each step, the "Build Stats" gadget, and the collector that
 * records the steps of every finished build. There is no publish step and no build tab.
 */
public class BuildStatsPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return null;
	}

	@Override
	protected ReportCategory createCategory() {
		return new BuildStatsCategory();
	}

	@Override
	protected StatisticsSupport getBuildMetricsCollector() {
		return new StepStatsCollector();
	}

	@Override
	protected BuildTabContribution getBuildTabContribution() {
		return null;
	}

	@Override
	protected BuildSummaryContribution getBuildSummaryContribution() {
		return null;
	}

	@Override
	protected BuildOverviewContribution getBuildDashboardContribution() {
		return null;
	}

	/**
	 * One tab per build statistics item (duration, success rate), plus the steps tab, once builds
	 * of the configuration were recorded; shown to users who may access statistics.
	 */
	@Override
	protected StatisticsTabContribution getStatisticsTabContribution() {
		return new StatisticsTabContribution() {

			private static final long serialVersionUID = 1L;

			@Override
			public List<Tab> getTabs() {
				if (Context.getConfiguration() == null || !hasStatsReport(Context.getConfiguration())
						|| !SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_STATISTICS.name()))
					return Collections.emptyList();

				ReportCategory category = getReportCategory();
				List<Tab> tabs = Lists.newArrayList(new BuildStatsRenderer(category).getContributeTabs());
				tabs.add(new StepReportTab(new StepsStatisticsRenderer(category)));
				return Lists.<Tab>newArrayList(new GroupingTab(category.getName(), tabs));
			}

			@Override
			public int getOrder() {
				return getReportCategory().getOrder();
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[] {BuildStatsGadget.class};
	}
}
