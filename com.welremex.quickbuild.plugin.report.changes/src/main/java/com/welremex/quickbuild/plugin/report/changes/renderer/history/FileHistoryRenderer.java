/*
 * A by-file renderer for the history view, using DefaultHistoryPanel as its default panel and
 * FileHistoryReportPanel for its report.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.welremex.quickbuild.plugin.report.changes.renderer.file.ByFileRenderer;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class FileHistoryRenderer extends ByFileRenderer {
	
	private static final long serialVersionUID = 1L;

	public FileHistoryRenderer(ReportCategory category) {
		super(category);
	}

	/**
	 * The shared history panel supplies the header with the date-range form.
	 */
	@Override
	public Panel createDefaultPanel(String id, IModel<RendererContext> contextModel) {
		return new DefaultHistoryPanel(id, this, contextModel);
	}
	
	/**
	 * The report panel adds the session date-range filters to the by-file report.
	 */
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> contextModel) {
		return new FileHistoryReportPanel(id, this, contextModel);
	}

}
