/*
 * Issue renderer that shows its rows in a SimpleIssueReportPanel. The constructor runs
 * onInitialize, which loads settings from resources bound to SimpleIssueRenderer.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class SimpleIssueRenderer extends AbstractIssueRenderer {

	private static final long serialVersionUID = 1L;

	public SimpleIssueRenderer(IssueCategory category) {
		super(category);
		// Runs in the constructor, so an override sees subclass fields before they are
		// initialised.
		onInitialize();
	}

	protected void onInitialize() {
		initFromClassResource(SimpleIssueRenderer.class);
	}
	
	public Panel createReportPanel(String panelId, IModel<RendererContext> contextModel) {
		return new SimpleIssueReportPanel(panelId, this, contextModel);
	}
}
