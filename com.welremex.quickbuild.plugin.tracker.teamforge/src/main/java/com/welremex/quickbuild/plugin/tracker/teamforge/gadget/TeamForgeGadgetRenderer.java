/*
 * Renders TeamForge artifacts as a compact gadget table. The constructor fixes build mode,
 * newest-first ordering and content-only styling. The panel it builds uses its own toolbar set,
 * with column headers and a pager sized by the owning gadget.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.gadget;

import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportGadgetWithTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.plugin.tracker.teamforge.renderer.TeamForgeRenderer;
import com.welremex.quickbuild.plugin.tracker.teamforge.renderer.TeamForgeReportPanel;

import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class TeamForgeGadgetRenderer extends TeamForgeRenderer {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept so the pager can read the gadget's rows-per-page value each time a panel's toolbars are
	 * built.
	 */
	private final ReportGadgetWithTable gadget;
	
	public TeamForgeGadgetRenderer(ReportCategory category, ReportGadgetWithTable gadget) {
		super(category);
		
		setMode(RendererMode.BUILD);
		ReportDataSource rds = getDataSource();
		// There are two flags for the two order columns, and both are false, so buildId and
		// created each sort descending and the newest rows come first.
		rds.setOrderBy("buildId, created");
		rds.setAsc("false, false");
		
		setContentOnly(true);
		setCss("gadget-table");
		
		this.gadget = gadget;
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new TeamForgeReportPanel(id, this, model) {
			
			private static final long serialVersionUID = 1L;

			// No operations column is supplied in the gadget view.
			protected IColumn<ItemContext> createOpColumn() {
				return null;
			}
			
			@Override
			protected void addToolbars(DataGrid dataGrid) {
				addDefaultToolbars(dataGrid);
				dataGrid.addTopToolbar(new AjaxFallbackHeadersToolbar(dataGrid, dataGrid.getProvider()));
				// The page size comes from the gadget and is read at the moment the toolbars are
				// added.
				dataGrid.addBottomToolbar(new SearchNavToolbar.NavBar(dataGrid, Integer.valueOf(gadget.getRowsPerPage())));
			}
			
		};
	}

}
