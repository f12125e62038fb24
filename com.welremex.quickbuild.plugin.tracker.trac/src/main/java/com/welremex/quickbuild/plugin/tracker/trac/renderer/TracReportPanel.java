/*
 * Report panel for Trac issues. It adds the link-issue toolbar, fetches issues through TracTracker
 * and puts the tracker's URL pattern into each row's item context. Every tracker use creates a new
 * TracTracker, so the panel keeps no tracker state.
 */
package com.welremex.quickbuild.plugin.tracker.trac.renderer;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.renderer.IssueReportPanel;
import com.welremex.quickbuild.plugin.tracker.trac.TracTracker;

import java.util.List;
import java.util.Map;

import org.apache.wicket.model.IModel;

public class TracReportPanel extends IssueReportPanel {

	private static final long serialVersionUID = 1L;

	public TracReportPanel(String id, TableRenderer renderer, IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
	}

	@Override
	protected String initConnection() {
		// Returns null here, and isConnectionFailed returns false, so this panel itself never
		// reports a connection failure.
		return null;
	}

	@Override
	protected void addToolbars(DataGrid dataGrid) {
		// Added before the inherited toolbars are added.
		dataGrid.addTopToolbar(new LinkIssueToolbar(dataGrid, ""));
		super.addToolbars(dataGrid);
	}

	@Override
	protected Map<String, Issue> fetchIssues(List<String> ids) {
		TracTracker tracker = new TracTracker();
		return tracker.fetchIssues(ids, false);
	}

	@Override
	protected boolean isConnectionFailed() {
		return false;
	}

	@Override
	public ItemContext createItemContext(DataRow row) {
		ItemContext context = super.createItemContext(row);

		// Adds the tracker's issue URL pattern under ISSUE_URL on top of the base context for
		// every row.
		context.put("ISSUE_URL", getTracker().getIssueUrlPattern());

		return context;
	}

	@Override
	protected TracTracker getTracker() {
		return new TracTracker();
	}

}
