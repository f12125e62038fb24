/*
 * Adapts the shared link-issue toolbar to TeamForge. The panel it creates lists issues through a
 * new TeamForgeTracker, and CTFPlugin is reported as the owning plugin class.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.AbstractLinkIssueToolbar;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.CustomIssueListPanel;
import com.welremex.quickbuild.plugin.tracker.teamforge.CTFPlugin;
import com.welremex.quickbuild.plugin.tracker.teamforge.TeamForgeTracker;

import org.apache.wicket.Component;

public class LinkIssueToolbar extends AbstractLinkIssueToolbar {

	private static final long serialVersionUID = 1L;

	public LinkIssueToolbar(DataGrid table, String extraCss) {
		super(table, extraCss);
	}

	@Override
	protected Component createLinkIssuePanel(String id) {
		return new CustomIssueListPanel(id, this) {

			private static final long serialVersionUID = 1L;

			@Override
			protected AbstractIssueTracker getTracker() {
				// Makes a new tracker on every call instead of keeping one.
				return new TeamForgeTracker();
			}
			
		};
	}
	
	@Override
	protected Class<? extends AbstractTrackerPlugin> getPluginClass() {
		// Ties the toolbar to the TeamForge plugin, which is the same class TeamForgeSetting uses
		// to find its configuration setting.
		return CTFPlugin.class;
	}

}
