/*
 * Base renderer for Trac issue reports; it builds a TracReportPanel for display.
 */
package com.welremex.quickbuild.plugin.tracker.trac.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.tracker.core.renderer.AbstractIssueRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class TracRenderer extends AbstractIssueRenderer {

	private static final long serialVersionUID = 1L;

	public TracRenderer(ReportCategory category) {
		super(category);
		
		// Uses the literal TracRenderer class rather than getClass(), so subclasses such as
		// TracGadgetRenderer load the same resource.
		initFromClassResource(TracRenderer.class);
	}

	@Override
	public Panel createReportPanel(String panelId, IModel<RendererContext> contextModel) {
		return new TracReportPanel(panelId, this, contextModel);
	}

}
