/*
 * Renderer for the build-stats gadget that keeps the given category, calls initFromClassResource
 * with its own class, and passes itself to each BuildStatsGadgetPanel it creates so the panel can
 * reach the category.
 */
package com.welremex.quickbuild.plugin.report.buildstats.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class BuildStatsGadgetRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	public BuildStatsGadgetRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(BuildStatsGadgetRenderer.class);
	}

	public Panel createReportPanel(String panelId, IModel<RendererContext> context) {
		return new BuildStatsGadgetPanel(panelId, this, context);
	}
	
}
