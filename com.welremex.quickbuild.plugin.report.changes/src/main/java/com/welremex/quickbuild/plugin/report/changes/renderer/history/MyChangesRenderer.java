/*
 * Renderer for a per-user changes view: it groups changesets by day and hands out MyChangesPanel
 * instances, whose filters limit rows to the current user.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.ByChangesetRenderer;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.GroupType;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class MyChangesRenderer extends ByChangesetRenderer {

	private static final long serialVersionUID = 1L;

	public MyChangesRenderer(ReportCategory category) {
		super(category, GroupType.BY_DAY);
	}
	
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> contextModel) {
		// Each call builds a new panel tied to this renderer and the given context model.
		return new MyChangesPanel(id, this, contextModel);
	}

}
