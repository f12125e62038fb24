/*
 * A by-changeset renderer whose report panel is ChangesetChildPanel, so changesets are filtered by
 * the session date range.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.ByChangesetRenderer;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class ChangesetChildRenderer extends ByChangesetRenderer {

	private static final long serialVersionUID = 1L;
	
	public ChangesetChildRenderer(ReportCategory category) {
		super(category);
	}

	/**
	 * Only the report panel is swapped; everything else comes from ByChangesetRenderer.
	 */
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> contextModel) {
		return new ChangesetChildPanel(id, this, contextModel);
	}

}
