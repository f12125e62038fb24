/*
 * Base for issue table renderers: it keeps the table rendering inherited from TableRenderer and
 * uses DefaultIssuePanel as the default panel, so issue reports get the issue header and
 * comparison-build handling.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public abstract class AbstractIssueRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public AbstractIssueRenderer(ReportCategory category) {
		super(category);
	}
	
	@Override
	public Panel createDefaultPanel(String id, IModel<RendererContext> model) {
		return new DefaultIssuePanel(id, this, model);
	}
	
}
