/*
 * Loads data for the build-stats dashboard gadget by turning each build fragment into one row of a
 * freshly created buildstats report, without reading stored statistics.
 */
package com.welremex.quickbuild.plugin.report.buildstats.gadget;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.SimpleStatisticsPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.Builds;

import org.apache.wicket.model.IModel;

public class BuildStatsGadgetPanel extends SimpleStatisticsPanel {

	private static final long serialVersionUID = 1L;

	public BuildStatsGadgetPanel(String id, StatisticsRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}

	/**
	 * configId and item are not consulted, and rows follow the iteration order of builds, so an
	 * empty Builds gives an empty report. status is a success flag: true for SUCCESSFUL or
	 * RECOMMENDED, false for any other status.
	 */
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
	
}
