/*
 * Renders the Trac issue table inside a dashboard gadget. The constructor fixes build mode, a
 * newest-first sort and a compact gadget style. It also keeps the gadget so the inner panel can
 * read the rows-per-page setting when it builds toolbars. The panel reuses TracReportPanel but
 * builds its own toolbar set.
 */
package com.welremex.quickbuild.plugin.tracker.trac.gadget;

import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportGadgetWithTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.plugin.tracker.trac.renderer.TracRenderer;
import com.welremex.quickbuild.plugin.tracker.trac.renderer.TracReportPanel;

import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class TracGadgetRenderer extends TracRenderer {

	private static final long serialVersionUID = 1L;

	private final ReportGadgetWithTable gadget;
	
	public TracGadgetRenderer(ReportCategory category, ReportGadgetWithTable gadget) {
		super(category);
		
		setMode(RendererMode.BUILD);
		
		ReportDataSource rds = getDataSource();
		// Order columns and direction flags pair up by position. Rows sort by buildId descending,
		// then by created descending, so the latest build comes first and its newest rows lead.
		rds.setOrderBy("buildId, created");
		rds.setAsc("false, false");
		
		setContentOnly(true);
		setCss("gadget-table");
		
		this.gadget = gadget;
	}
	
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new TracGadgetPanel(id, this, model);
	}
	
	/**
	 * Declared non-static so addToolbars can reach the enclosing renderer's gadget field.
	 */
	private class TracGadgetPanel extends TracReportPanel {

		private static final long serialVersionUID = 1L;

		public TracGadgetPanel(String id, TracGadgetRenderer renderer, IModel<RendererContext> model) {
			super(id, renderer, model);
		}
		
		/**
		 * Returns null in place of an op column.
		 */
		protected IColumn<ItemContext> createOpColumn() {
			return null;
		}

		@Override
		protected void addToolbars(DataGrid dataGrid) {
			// Calls addDefaultToolbars rather than super.addToolbars, so the LinkIssueToolbar that
			// TracReportPanel adds is left out. The bottom nav bar pages by the gadget's
			// rows-per-page value.
			super.addDefaultToolbars(dataGrid);
			dataGrid.addTopToolbar(new AjaxFallbackHeadersToolbar(dataGrid, dataGrid.getProvider()));
			dataGrid.addBottomToolbar(new SearchNavToolbar.NavBar(dataGrid, Integer.valueOf(gadget.getRowsPerPage())));
		}
		
	}
	
}
