/*
 * Full-page build statistics panel. loadReport builds a buildstats report straight from the builds
 * in range. hasExcludingFailed decides whether excluding failed builds applies to the current
 * chart. createStatsHeader installs a header without delete buttons.
 */
package com.welremex.quickbuild.plugin.report.buildstats.web;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.Builds;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class BuildStatsPanel extends StatisticsPanel {

	private static final long serialVersionUID = 1L;

	public BuildStatsPanel(String id, StatisticsRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}

	@Override
	protected DataReport loadReport(Long configId, StatisticsItem item, Builds builds) {
		DataReport report = renderer.getCategory().createReport("buildstats");
		for (BuildFragment each: builds) {
			DataRow row = report.addRow();
			row.setValue("buildId", each.getId());
			row.setValue("duration", each.getDuration());
			row.setValue("status", each.getStatus()==Build.Status.SUCCESSFUL||each.getStatus()==Build.Status.RECOMMENDED);
		}
		return report;
	}

	/**
	 * False only when the primary item's value expression is status (any letter case) and the
	 * compare option is not OTHER_METRICS. Examples: primary status with ONE_METRIC gives false,
	 * and primary duration gives true. getValueExpression must not be null.
	 */
	public boolean hasExcludingFailed() {
		return !getChartOption().getPrimaryItem().getValueExpression().equalsIgnoreCase("status")
				|| getChartOption().getCompareOption()==CompareOption.OTHER_METRICS;
	}

	protected Component createStatsHeader(String id) {
		Panel header = new BuildStatsHeaderPanel(id, this);
		header.add(new AttributeModifier("class", Model.of("no-reportset")));
		return header;
	}
	
}
