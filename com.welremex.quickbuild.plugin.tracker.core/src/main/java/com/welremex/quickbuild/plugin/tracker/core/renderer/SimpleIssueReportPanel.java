/*
 * Issue report panel that never reports a connection failure, so fetchIssues always asks the
 * tracker, and that adds a top toolbar for linking issues. The toolbar's issue list gets its
 * tracker, and the toolbar gets its plugin class, from the plugin that declares the renderer's
 * category. This is the same lookup getTracker uses, but here the plugin is cast straight to
 * AbstractTrackerPlugin.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.AbstractLinkIssueToolbar;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.CustomIssueListPanel;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class SimpleIssueReportPanel extends IssueReportPanel {

	private static final long serialVersionUID = 1L;

	public SimpleIssueReportPanel(String id, TableRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}

	@Override
	protected void addToolbars(DataGrid dataGrid) {
		// The link toolbar is added with no extra CSS, ahead of the toolbars the parent adds.
		dataGrid.addTopToolbar(new LinkIssueToolbar(dataGrid, ""));
		super.addToolbars(dataGrid);
	}

	@Override
	protected boolean isConnectionFailed() {
		// Always false, so createContexts keeps only the rows the tracker returns.
		return false;
	}
	
	/**
	 * Inner, non-static class, so it reaches the panel's renderer through
	 * SimpleIssueReportPanel.this.
	 */
	class LinkIssueToolbar extends AbstractLinkIssueToolbar {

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
					// The result of createTracker is cast to AbstractIssueTracker, which
					// CustomIssueListPanel requires.
					AbstractTrackerPlugin plugin = (AbstractTrackerPlugin) PluginManager.instance.getDeclaringPlugin(SimpleIssueReportPanel.this.getRenderer().getCategory().getClass());
					return (AbstractIssueTracker) plugin.createTracker();
				}
				
			}; 
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Class<? extends AbstractTrackerPlugin> getPluginClass() {
			// Returns the runtime class of the declaring plugin; the unchecked cast assumes it
			// extends AbstractTrackerPlugin.
			Plugin plugin = PluginManager.instance.getDeclaringPlugin(SimpleIssueReportPanel.this.getRenderer().getCategory().getClass());
			return (Class<? extends AbstractTrackerPlugin>) plugin.getClass();
		}

	}
}
