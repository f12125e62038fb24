package com.welremex.quickbuild.plugin.report.buildstats;

import com.welremex.quickbuild.plugin.report.buildstats.web.BuildStatsPanel;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Statistics of the builds of a configuration: duration and success rate, charted from the builds
 * themselves. Its items are read from BuildStatsRenderer.xml.
 */
public class BuildStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public BuildStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(BuildStatsRenderer.class);
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new BuildStatsPanel(id, this, model);
	}
}
