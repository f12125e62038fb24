/*
 * Table renderer shared by the coverage breakdown renderers, differing from TableRenderer only in
 * the panel it builds.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class AbstractCoverageRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public AbstractCoverageRenderer(ReportCategory category) {
		super(category);
	}

	/**
	 * CoverageReportPanel loads stats through NCover's stats query and adds coverage values to
	 * them.
	 */
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new CoverageReportPanel(id, this, model);
	}
}
