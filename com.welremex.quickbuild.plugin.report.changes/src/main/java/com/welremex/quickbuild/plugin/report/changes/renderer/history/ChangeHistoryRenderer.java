/*
 * A composite renderer for change history that loads its setup from a resource next to its class.
 * Its default panel is DefaultHistoryPanel, which supplies the history header.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class ChangeHistoryRenderer extends CompositeRenderer {

	private static final long serialVersionUID = 1L;

	public ChangeHistoryRenderer(ReportCategory category) {
		super(category);
		
		// The configuration is looked up relative to ChangeHistoryRenderer.class, so the resource
		// must stay in this package.
		initFromClassResource(ChangeHistoryRenderer.class);
	}

	@Override
	public Panel createDefaultPanel(String id, IModel<RendererContext> contextModel) {
		return new DefaultHistoryPanel(id, this, contextModel);
	}
}
