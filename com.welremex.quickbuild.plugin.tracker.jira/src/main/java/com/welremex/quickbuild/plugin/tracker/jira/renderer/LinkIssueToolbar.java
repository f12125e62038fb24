/*
 * Adapts the generic link-issue toolbar to this tracker: the base class calls createLinkIssuePanel
 * for the panel it shows and getPluginClass to learn which plugin it serves.
 */
package com.welremex.quickbuild.plugin.tracker.jira.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.AbstractLinkIssueToolbar;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;

import org.apache.wicket.Component;

public class LinkIssueToolbar extends AbstractLinkIssueToolbar {

	private static final long serialVersionUID = 1L;

	public LinkIssueToolbar(DataGrid table, String extraCss) {
		super(table, extraCss);
	}
	
	@Override
	protected Component createLinkIssuePanel(String componentId) {
        // Passing this gives the panel a reference to its own toolbar.
        return new LinkIssuePanel(componentId, this);
    }

	@Override
	protected Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return JiraPlugin.class;
	}

}
