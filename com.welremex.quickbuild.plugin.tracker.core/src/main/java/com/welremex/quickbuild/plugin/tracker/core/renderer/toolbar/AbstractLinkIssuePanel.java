/*
 * Base for dialog panels that collect issues and link them to the current build through the owning
 * toolbar. A subclass supplies getIssues(). On submit, the panel passes those issues to the
 * toolbar's addIssues, posts the returned count on the shared data grid, closes the dialog and
 * refreshes the grid. Cancel only closes the dialog.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.web.component.dialog.Dialog;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public abstract class AbstractLinkIssuePanel extends Panel {

	protected abstract List<Issue> getIssues();

	protected final AbstractLinkIssueToolbar toolbar;
	
	protected final DataGrid dataGrid;
	
	public AbstractLinkIssuePanel(String id, AbstractLinkIssueToolbar toolbar) {
		super(id);
		this.toolbar = toolbar;
		this.dataGrid = toolbar.getDataGrid();
	}

	protected void onAfterSubmit(AjaxRequestTarget target) {
		int result = toolbar.addIssues(getIssues());
		dataGrid.info("Total " + result + " issues added to this build.");
		// The dialog is closed before the grid is re-rendered, so the info message appears on the
		// grid that stays on the page.
		Dialog.closeTopmost(target);
		target.add(dataGrid);
	}
	
	protected void onAfterCancel(AjaxRequestTarget target) {
		Dialog.closeTopmost(target);
	}

}
