/*
 * Toolbar that lets users link issues from the Bugzilla report grid. The shared link toolbar asks
 * it for the plugin class that owns it and for a panel, which lists custom issues through a
 * Bugzilla tracker.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.bugzilla.BugzillaPlugin;
import com.welremex.quickbuild.plugin.tracker.bugzilla.BugzillaTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.AbstractLinkIssueToolbar;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.CustomIssueListPanel;

import org.apache.wicket.Component;

public class LinkIssueToolbar extends AbstractLinkIssueToolbar {

	private static final long serialVersionUID = 1L;

	public LinkIssueToolbar(DataGrid table, String extraCss) {
		super(table, extraCss);
	}

	@Override
	protected Component createLinkIssuePanel(String id) {
		CustomIssueListPanel panel = new CustomIssueListPanel(id, this) {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected AbstractIssueTracker getTracker() {
				// A new tracker is built on each call, so no tracker state is kept between calls.
				return new BugzillaTracker();
			}
		};
		return panel;
	}

	@Override
	protected Class<? extends AbstractTrackerPlugin> getPluginClass() {
		// Ties the toolbar to the Bugzilla plugin.
		return BugzillaPlugin.class;
	}

}
