/*
 * Issue report panel for Bugzilla that puts an issue-linking toolbar on top of the data grid and
 * reports the tracker connection as never failed.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.renderer.IssueReportPanel;

import org.apache.wicket.model.IModel;

public class BugzillaReportPanel extends IssueReportPanel {

	private static final long serialVersionUID = 1L;

	public BugzillaReportPanel(String id, TableRenderer renderer, IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
	}

	@Override
	protected void addToolbars(DataGrid dataGrid) {
		// The link toolbar is added before the base class adds its toolbars, so it is registered
		// first.
		dataGrid.addTopToolbar(new LinkIssueToolbar(dataGrid, ""));
		super.addToolbars(dataGrid);
	}

	@Override
	protected boolean isConnectionFailed() {
		// Always false, so the base panel is never told that the connection failed.
		return false;
	}

}
