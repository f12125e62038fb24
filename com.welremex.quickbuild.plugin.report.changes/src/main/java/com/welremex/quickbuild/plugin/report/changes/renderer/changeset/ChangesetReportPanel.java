/*
 * Connects a changeset renderer to its table by supplying a ChangesetDataGrid fed by a
 * ReportDataProvider over this panel. It also narrows getRenderer so callers get the changeset
 * renderer type.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset;

import com.welremex.quickbuild.plugin.report.changes.renderer.ChangesReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.provider.ReportDataProvider;

import org.apache.wicket.model.IModel;

public class ChangesetReportPanel extends ChangesReportPanel {

	private static final long serialVersionUID = 1L;
	 
	public ChangesetReportPanel(String id, AbstractChangesetRenderer renderer,
			IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
	}

	@Override
	protected DataGrid newDataGrid(String id) {
		// The grid receives this panel both as the data provider's source and as its parent panel.
		return new ChangesetDataGrid(id, getColumns(), new ReportDataProvider(this), this);
	}

	@Override
	public AbstractChangesetRenderer getRenderer() {
		return (AbstractChangesetRenderer) super.getRenderer();
	}

}
