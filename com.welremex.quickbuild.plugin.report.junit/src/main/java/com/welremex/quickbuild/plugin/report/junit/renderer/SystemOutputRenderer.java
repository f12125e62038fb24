/*
 * Renderer that shows one row's system output by building a SystemOutputPanel; TestDetailsColumn
 * supplies its data source through SystemOutputLinkItem.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class SystemOutputRenderer extends AbstractRenderer {
	
	private static final long serialVersionUID = 1L;

	public SystemOutputRenderer(ReportCategory category) {
		super(category);
	}

	@Override
	public Panel render(String panelId, IModel<RendererContext> model) {
		return createReportPanel(panelId, model);
	}
	
	@Override
	public Panel createReportPanel(String panelId, IModel<RendererContext> contextModel) {
		return new SystemOutputPanel(panelId, this, contextModel);
	}

	/**
	 * The type is the runtime class name, so a subclass reports its own name.
	 */
	public String getType() {
		return this.getClass().getName();
	}
}
