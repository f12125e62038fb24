/*
 * Step statistics panel. It reuses the base report loading, narrowed by getFilters to one step
 * path, and adds a derived success flag to each row. It offers two compare modes, the current step
 * alone or against other steps, labels them, and shows a header without delete buttons. getTitle
 * appends the primary item's cropped title, in a light-text span, to the tab name.
 */
package com.welremex.quickbuild.plugin.report.buildstats.web;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.engine.util.Builds;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.stepsupport.StepRuntime;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class StepsStatsPanel extends StatisticsPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * An immutable list, so callers of getCompareOptions cannot change the modes offered.
	 */
	static final List<CompareOption> COMPARE_OPTIONS = ImmutableList.of(CompareOption.ONE_METRIC, CompareOption.OTHER_METRICS);
	
	public StepsStatsPanel(String id, StatisticsRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}
	
	public String getTitle() {
		return renderer.getTabName()+" <span class='light-text'>("
					+ReportUtils.cropText(getPrimaryItem().getTitle(), 48, 1) 
					+ ")</span>";
	}

	@Override
	protected DataReport loadReport(Long configId, StatisticsItem item, Builds builds) {
		DataReport report = super.loadReport(configId, item, builds);
		for (DataRow each: report.getRows()) {
			String status = each.getValueAsString("status");
			StepRuntime.Status stepStatus =  StepRuntime.Status.SUCCESSFUL;
			if (!Strings.isNullOrEmpty(status))
				stepStatus = StepRuntime.Status.valueOf(status.toUpperCase());
			each.setValue("successed", stepStatus==StepRuntime.Status.SUCCESSFUL);
		}
		return report;
	}

	/**
	 * The item must be a StepStatisticsItem, or the cast throws. The single filter limits rows to
	 * that item's step path.
	 */
	protected List<Filter> getFilters(StatisticsItem item) {
		return Lists.<Filter>newArrayList(
				Restrictions.eq("stepPath", ((StepStatisticsItem)item).getStepPath())
				);
	}

	public List<CompareOption> getCompareOptions() {
		return COMPARE_OPTIONS;
	}

	/**
	 * Any option other than the two in COMPARE_OPTIONS throws IllegalArgumentException.
	 */
	public String getCompareOptionLabel(CompareOption option) {
		switch (option) {
		case ONE_METRIC:
			return "Current Step";
		case OTHER_METRICS:
			return "Compare to other steps";
		default:
			throw new IllegalArgumentException("The option is not supported!");
		}
	}

	protected Component createStatsHeader(String id) {
		Panel header = new BuildStatsHeaderPanel(id, this);
		header.add(new AttributeModifier("class", Model.of("no-reportset")));
		return header;
	}
	
}
