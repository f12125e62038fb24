package com.welremex.quickbuild.plugin.report.changes.renderer.file;

import com.welremex.quickbuild.plugin.report.changes.renderer.AbstractChangesRenderer;
import com.welremex.quickbuild.plugin.report.changes.renderer.file.column.ModificationHumanColumn;
import com.welremex.quickbuild.plugin.report.changes.renderer.file.column.ModificationMachineColumn;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Table of modifications, one row per modified file, each with its changeset's message and
 * committer. The data source and table settings are read from ByFileRenderer.xml.
 */
public class ByFileRenderer extends AbstractChangesRenderer {

	private static final long serialVersionUID = 1L;

	public ByFileRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByFileRenderer.class);

		addColumn(new ModificationHumanColumn(this));
		addColumn(new ModificationMachineColumn(this));
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> contextModel) {
		return new ByFileReportPanel(id, this, contextModel);
	}
}
