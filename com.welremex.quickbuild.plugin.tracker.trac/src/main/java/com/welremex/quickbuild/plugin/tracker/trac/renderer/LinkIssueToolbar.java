/*
 * Supplies the Trac variant of the toolbar that links issues to report rows. The inherited toolbar
 * gets a custom issue list panel backed by TracTracker and reports TracPlugin as its plugin class.
 */
package com.welremex.quickbuild.plugin.tracker.trac.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.AbstractLinkIssueToolbar;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.CustomIssueListPanel;
import com.welremex.quickbuild.plugin.tracker.trac.TracPlugin;
import com.welremex.quickbuild.plugin.tracker.trac.TracTracker;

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
				return new TracTracker();
			}
		};
	}

	@Override
	protected Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return TracPlugin.class;
	}
}
