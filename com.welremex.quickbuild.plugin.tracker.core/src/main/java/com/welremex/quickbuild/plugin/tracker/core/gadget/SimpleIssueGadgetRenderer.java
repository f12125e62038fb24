/*
 * Configures the issue table renderer for use inside a gadget. It shows build-mode data, newest
 * build first and then newest issue first, with content only and the "gadget-table" style. The
 * report panel it creates has no operations column. Its header and bottom paging toolbars take
 * their page size from the owning gadget.
 */
package com.welremex.quickbuild.plugin.tracker.core.gadget;

import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportGadgetWithTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.renderer.SimpleIssueRenderer;
import com.welremex.quickbuild.plugin.tracker.core.renderer.SimpleIssueReportPanel;

import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class SimpleIssueGadgetRenderer extends SimpleIssueRenderer {

	private static final long serialVersionUID = 1L;

	private final ReportGadgetWithTable gadget;
	
	public SimpleIssueGadgetRenderer(IssueCategory category, ReportGadgetWithTable gadget) {
		super(category);

		setMode(RendererMode.BUILD);
		ReportDataSource rds = getDataSource();
		// The orderBy and asc lists pair up by position, so both buildId and created are sorted
		// descending.
		rds.setOrderBy("buildId, created");
		rds.setAsc("false, false");
		setContentOnly(true);
		setCss("gadget-table");
		
		// The gadget is kept so that getRowsPerPage is read when the toolbars are built, not when
		// this renderer is constructed.
		this.gadget = gadget;
	}
	
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new SimpleIssueReportPanel(id, this, model) {
			private static final long serialVersionUID = 1L;

			@Override
			protected IColumn<ItemContext> createOpColumn() {
				// Returns null in place of an operations column.
				return null;
			}
			
			@Override
			protected void addToolbars(DataGrid dataGrid) {
				addDefaultToolbars(dataGrid);
				dataGrid.addTopToolbar(new AjaxFallbackHeadersToolbar(dataGrid, dataGrid.getProvider()));
				// The paging bar uses the gadget's configured number of rows per page.
				dataGrid.addBottomToolbar(new SearchNavToolbar.NavBar(dataGrid, Integer.valueOf(gadget.getRowsPerPage())));
			}
		};									
	}

}
