/*
 * Renders the Bugzilla issue report category. It hands its category to the shared issue renderer,
 * loads its settings from resources next to its own class, and builds a Bugzilla report panel that
 * uses this renderer for its table.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.tracker.core.renderer.AbstractIssueRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class BugzillaRenderer extends AbstractIssueRenderer {

	private static final long serialVersionUID = 1L;

	public BugzillaRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(BugzillaRenderer.class);
	}

	@Override
	public Panel createReportPanel(String panelId, IModel<RendererContext> contextModel) {
		return new BugzillaReportPanel(panelId, this, contextModel);
	}
	
}
