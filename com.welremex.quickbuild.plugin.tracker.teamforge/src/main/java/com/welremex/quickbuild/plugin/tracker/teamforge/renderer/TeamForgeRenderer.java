/*
 * Base table renderer for TeamForge issue reports. It initialises from resources tied to this
 * class and builds a TeamForgeReportPanel for each panel request.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.tracker.core.renderer.AbstractIssueRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class TeamForgeRenderer extends AbstractIssueRenderer {

	private static final long serialVersionUID = 1L;

	public TeamForgeRenderer(ReportCategory category) {
		super(category);
		// Passes TeamForgeRenderer.class rather than getClass(), so subclasses such as the gadget
		// renderer load the same resources.
		initFromClassResource(TeamForgeRenderer.class);
	}

	@Override
	public Panel createReportPanel(String panelId, IModel<RendererContext> contextModel) {
		return new TeamForgeReportPanel(panelId, this, contextModel);
	}

}
