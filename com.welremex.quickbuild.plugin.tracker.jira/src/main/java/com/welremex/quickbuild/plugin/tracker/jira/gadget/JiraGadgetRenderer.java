/*
 * Sets up the JIRA issue table used inside a gadget: content only, newest builds and issues first,
 * and statistics mode once more than one build is to be shown. The panel it creates has no
 * operations column and uses a grid that groups rows only in multi-build mode. In that mode it
 * adds a buildId range covering the previous builds. Its toolbars are headers plus a navigation
 * bar paged by the gadget's rows-per-page setting.
 */
package com.welremex.quickbuild.plugin.tracker.jira.gadget;

import com.google.common.collect.Iterables;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.provider.ReportDataProvider;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.plugin.tracker.core.renderer.IssueDataGrid;
import com.welremex.quickbuild.plugin.tracker.jira.renderer.JiraRenderer;
import com.welremex.quickbuild.plugin.tracker.jira.renderer.JiraReportPanel;

import java.util.List;

import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class JiraGadgetRenderer extends JiraRenderer {

	private final JiraGadget gadget;
	
	private static final long serialVersionUID = 1L;

	public JiraGadgetRenderer(ReportCategory category, JiraGadget gadget) {
		super(category);
		
		// Single-build mode is the default; the check below replaces it when the gadget asks for
		// several builds.
		setMode(RendererMode.BUILD);
		
		ReportDataSource rds = getDataSource();
		// The order and direction strings are parallel comma lists: buildId descending, then
		// created descending within a build.
		rds.setOrderBy("buildId, created");
		rds.setAsc("false, false");
		
		setContentOnly(true);
		setCss("jira-table");
		
		// Reads the constructor argument, since the field is only assigned below.
		if (gadget.getDisplayedBuilds() > 1) {
			setMode(RendererMode.STATISTICS);
		}
		
		// Kept so the anonymous panel and the inner grid read the gadget's current settings when
		// they render.
		this.gadget = gadget;
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new JiraReportPanel(id, this, model) {

			private static final long serialVersionUID = 1L;

			@Override
			protected IColumn<ItemContext> createOpColumn() {
				return null;
			}
			
			@Override
			protected DataGrid newDataGrid(String id) {
				return new GadgetIssueDataGrid(id, getColumns(), getProvider(), this);
			}
			
			@Override
			public List<Filter> getFilters() {
				List<Filter> filters = super.getFilters();
				
				int count = gadget.getDisplayedBuilds();
				if (count > 1) {
					// The range runs from the last build's id up to the first build's id, so it
					// relies on the list running newest to oldest. With ids 120, 110 and 100 the
					// filter is 100 <= buildId <= 120. An empty list makes both ends the current
					// build, giving a one-build range.
					List<Build> builds = BuildUtils.getPreviousBuildsUntil(Context.getBuild(), count);
					Build first = Iterables.getFirst(builds, Context.getBuild());
					Build last = Iterables.getLast(builds, Context.getBuild());
					
					filters.add(Restrictions.and(
									Restrictions.ge("buildId", last.getId()), 
									Restrictions.le("buildId", first.getId())));
				}
				
				return filters;
			}

			@Override
			protected void addToolbars(DataGrid dataGrid) {
				// Calls addDefaultToolbars instead of super.addToolbars, and super.addToolbars is
				// the path in JiraReportPanel that adds the LinkIssueToolbar.
				super.addDefaultToolbars(dataGrid);
				dataGrid.addTopToolbar(new AjaxFallbackHeadersToolbar(dataGrid, dataGrid.getProvider()));
				
				// The page size comes from the gadget's rows-per-page setting.
				dataGrid.addBottomToolbar(new SearchNavToolbar.NavBar(dataGrid, Integer.valueOf(gadget.getRowsPerPage())));
			}
		};
	}

	/**
	 * A non-static inner class, so it can reach the enclosing renderer's gadget.
	 */
	private class GadgetIssueDataGrid extends IssueDataGrid {

		private static final long serialVersionUID = 1L;

		public GadgetIssueDataGrid(String id, List<IColumn<ItemContext>> columns, 
				ReportDataProvider dataProvider, TableReportPanel parentPanel) {
			super(id, columns, dataProvider, parentPanel);
		}

		@Override
		protected boolean isGroupable() {
			// Rows are grouped only when several builds are shown, since a single build needs no
			// per-build grouping.
			return gadget.getDisplayedBuilds() > 1;
		}
	}
}
