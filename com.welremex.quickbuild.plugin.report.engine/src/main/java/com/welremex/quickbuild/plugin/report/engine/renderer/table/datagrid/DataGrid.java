/*
 * Holds one page of report rows and reacts to four kinds of events. The two page events move the
 * grid to the asked page and repaint only the grid in the event's Ajax target. A simple filter
 * change only resets to the first page. An advanced filter change stores the new filter in the
 * session, resets the page and repaints the whole report panel. Page numbers in events are 1-based
 * and are clamped before use.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid;

import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.event.DataGridPageChanged;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.event.DropDownPageChanged;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.provider.ReportDataProvider;
import com.welremex.quickbuild.plugin.report.engine.web.event.AdvancedFilterChanged;
import com.welremex.quickbuild.plugin.report.engine.web.event.ReportFilterChanged;

import java.util.List;

import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;

/**
 * The table of a table report: rows come from the report panel through its data provider, one
 * page of {@link TableReportPanel#getRowsPerPage()} rows at a time. Page and filter events move it
 * to the asked page and repaint it.
 */
public class DataGrid extends DataTable<ItemContext> {

	private static final long serialVersionUID = 1L;

	private final ReportDataProvider provider;
	
	private final TableReportPanel reportPanel;

	public DataGrid(String id, List<IColumn<ItemContext>> columns, 
			ReportDataProvider dataProvider, 
			TableReportPanel parentPanel) {
		// Rows per page are read from the panel once, when the grid is built.
		super(id, columns, dataProvider, parentPanel.getRowsPerPage());
		this.provider = dataProvider;
		this.reportPanel = parentPanel;
		// A markup id is needed so the grid can be added to an Ajax target and repainted on its
		// own.
		setOutputMarkupId(true);
		setVersioned(false);
	}

	public ReportDataProvider getProvider() {
		return provider;
	}

	public TableReportPanel getReportPanel() {
		return reportPanel;
	}

	public TableRenderer getRenderer() {
		return reportPanel.getRenderer();
	}

	@Override
	public void onEvent(IEvent<?> event) {
		Object payload = event.getPayload();
		if (payload instanceof DataGridPageChanged) {
			DataGridPageChanged e = (DataGridPageChanged) payload;
			gotoPage(e.getPage());
			e.getTarget().add(this);
		} else if (payload instanceof DropDownPageChanged) {
			DropDownPageChanged e = (DropDownPageChanged) payload;
			gotoPage(e.getPage());
			e.getTarget().add(this);
		} else if (payload instanceof ReportFilterChanged) {
			// Nothing is added to a target here; only the page index is reset, so the next render
			// starts at the first page of the filtered rows.
			setCurrentPage(0);
		} else if (payload instanceof AdvancedFilterChanged) {
			AdvancedFilterChanged e = (AdvancedFilterChanged) payload;
			// The session filter is changed in place and written back, so its simple filters stay
			// and only the advanced part is replaced.
			ReportFilter filter = SessionData.get().getFilter();
			filter.setAdvancedFilter(e.getFilter());
			SessionData.get().setFilter(filter);
			setCurrentPage(0);
			e.getTarget().add(reportPanel);
		}
	}

	/**
	 * @param page
	 * 		1-based page number, kept within the pages the grid has
	 */
	private void gotoPage(int page) {
		// Example with 3 pages: page 5 gives min(4, 2) = 2, the last page. A page below 1, or a
		// page count of zero, gives a negative index that Math.max lifts to 0.
		int index = Math.min(page - 1, getPageCount() - 1);
		setCurrentPage(Math.max(index, 0));
	}

}
