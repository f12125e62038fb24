/*
 * The base JIRA issue renderer: it loads its setup from the resources of the JiraRenderer class
 * and makes each report panel a JiraReportPanel.
 */
package com.welremex.quickbuild.plugin.tracker.jira.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.tracker.core.renderer.AbstractIssueRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class JiraRenderer extends AbstractIssueRenderer {

	private static final long serialVersionUID = 1L;

	public JiraRenderer(ReportCategory category) {
		super(category);
		// Passes JiraRenderer.class rather than the runtime class, so subclasses such as
		// JiraGadgetRenderer load the same resource.
		initFromClassResource(JiraRenderer.class);
	}

	@Override
	public Panel createReportPanel(String panelId, IModel<RendererContext> model) {
		return new JiraReportPanel(panelId, this, model);
	}

}
