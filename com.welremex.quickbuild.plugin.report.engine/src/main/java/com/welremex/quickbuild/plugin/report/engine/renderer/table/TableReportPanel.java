/*
 * A Wicket panel that shows the settings of a TableRenderer as a paged data grid. The constructor
 * creates the data provider and then the grid, which receives that provider, plus an empty
 * placeholder whose markup id is published to scripts. Toolbars are added later, in onInitialize.
 * iterator supplies one page of rows, either from a passthrough report in the context, sorted and
 * sliced in memory, or from a query limited to the page. Each row is wrapped in an ItemContext
 * that carries the panel, the grid, the row's expression map and build data.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.Order;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.GridColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.GroupableDataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.provider.ReportDataProvider;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.BreadcrumbToolbar;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.FeedbackToolbar;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.ToolbarCreator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NoRecordsToolbar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class TableReportPanel extends AbstractReportPanel {

	private static final long serialVersionUID = 1L;

	protected DataGrid dataGrid;
	
	protected final ReportDataProvider provider;
	
	public TableReportPanel(String id, final TableRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
		// Must come before createDataGrid, because newDataGrid passes provider to the grid, and
		// creating the grid first would hand it null.
		provider = createDataProvider();
		dataGrid = createDataGrid("records");
		add(dataGrid);
		// Its markup id is output so that buildScriptContext can pass it to scripts under the key
		// emptySpan.
		add(new WebMarkupContainer("emptySpan").setOutputMarkupId(true));
	}
	
	@Override
	public void onInitialize() {
		super.onInitialize();
		addToolbars(dataGrid);
	}

	protected ReportDataProvider createDataProvider() {
		return new ReportDataProvider(this);
	}

	@Override
	protected String getDefaultScript() {
		// The $gridId placeholder matches the gridId key that buildScriptContext adds.
		return "$('#$gridId .jqhelp').animatetip({tipClass: 'fancytip fancyhelp'});";
	}

	@Override
	protected Map<String, Object> buildScriptContext() {
		Map<String, Object> context = super.buildScriptContext();
		context.put("gridId", dataGrid.getMarkupId());
		context.put("emptySpan", get("emptySpan").getMarkupId());
		return context;
	}
	
	/**
	 * Create data table to render report records
	 * 
	 * @param id
	 * 		component id of data grid
	 * @return
	 * 		data table
	 */
	protected DataGrid createDataGrid(String id) {
		DataGrid dataGrid = newDataGrid(id);
		
		if (!Strings.isNullOrEmpty(getRenderer().getCss())) 
			dataGrid.add(new AttributeAppender("class", Model.of(getRenderer().getCss()), " "));
		
		return dataGrid;
	}

	protected DataGrid newDataGrid(String id) {
		TableRenderer renderer = getRenderer();
		
		// Picks GroupableDataGrid when the renderer has any groupBy fields, and builds new
		// GridColumns each time it is called.
		if (renderer.getGroupBy().length > 0)
			return new GroupableDataGrid(id, getColumns(), provider, this);
		else
			return new DataGrid(id, getColumns(), provider, this);
	}

	public int getRowsPerPage() {
		int i = getRenderer().getRowsPerPage();
		
        // A setting of 0 becomes Integer.MAX_VALUE, so one page holds every row, while 50 stays
        // 50. Negative values pass through unchanged.
        return i == 0 ? Integer.MAX_VALUE : i;
	}
	
	protected void addDefaultToolbars(DataGrid dataGrid) {
		String noRecordMessage = getRenderer().getNoRecordMessage();
		// When reports are hidden, this fixed text replaces any configured message.
		if (!isShowReports())
			noRecordMessage = "Report display is disabled";
		
		if (Strings.isNullOrEmpty(noRecordMessage)) {
			dataGrid.addBottomToolbar(new NoRecordsToolbar(dataGrid));
		} else {
			dataGrid.addBottomToolbar(new NoRecordsToolbar(dataGrid, Model.of(noRecordMessage)));
		} 

		// Top toolbars are added in this order, feedback before breadcrumb.
		dataGrid.addTopToolbar(new FeedbackToolbar(dataGrid));
		dataGrid.addTopToolbar(new BreadcrumbToolbar(dataGrid, getRenderer().isSortFilter()));		
	}
	
	protected void addToolbars(DataGrid dataGrid) {
		addDefaultToolbars(dataGrid);
		
		TableRenderer renderer = getRenderer();
		
		// Runs after the defaults, so each creator sees a grid that already has them.
		for (ToolbarCreator each: renderer.getToolbars())
			each.create(dataGrid);
	}
	
	protected List<IColumn<ItemContext>> getColumns() {
		Collection<TableColumn> defs = getTableColumns();
		
		List<IColumn<ItemContext>> list = Lists.newArrayListWithCapacity(defs.size());
		
		// Wraps each definition in a GridColumn, keeping the renderer's column order.
		for (TableColumn each: defs) {
			GridColumn gridColumn = new GridColumn(each);
			list.add(gridColumn);
		}
		
		return list;
	}
	
	protected Collection<TableColumn> getTableColumns() {
		return getRenderer().getColumns();
	}
		
	/**
	 * Iterator to load rows to be rendered in data table for specified range.
	 * 
	 * @param first
	 * 			specifying offset at which record returned
	 * @param count
	 * 			max number of records returned
	 */
	public Iterator<ItemContext> iterator(int first, int count) {
		long start = System.currentTimeMillis();
		final DataReport passthroughReport = getContext().getPassthroughReport();
		List<Order> orders = provider.getOrders();
		DataReport report;
		
		// Passthrough rows are sorted in place on the shared report, so later pages see the same
		// order. The end index is clamped. With 45 rows, first 40 and count 20, to is 45 and rows
		// 40 to 44 are returned. first must not exceed the row count.
		if (passthroughReport != null) {
			if (!orders.isEmpty()) {
				passthroughReport.sortRows(orders);
			}
			int to = Math.min(first+count, passthroughReport.getRowsCount());
			// Copies the slice so the new report does not hold a view onto the passthrough rows.
			List<DataRow> rows = Lists.newArrayList(passthroughReport.getRows().subList(first, to));
			report = passthroughReport.newInstance(false);
			report.setRows(rows);
		} else { 
			// The database returns only the page asked for. When there are sort orders, they
			// replace the query's own order-by, and otherwise its default order stays.
			SqlBuilder query = createQuery();
			query.limit(count);
			query.offset(first);
			if (!orders.isEmpty()) {
				query.clearOrderBy();
				query.orderby(orders);
			}
			
			report = loadReport(query);
		}
		
		List<DataRow> rows = report.getRows();
		
		List<ItemContext> list = Lists.newArrayList();
		for (DataRow row: rows) {
			list.add(createItemContext(row));
		}
		
		// Only builds the timing message when debug logging is on.
		if (Context.getLogger().isDebugEnabled()) 
			Context.getLogger().debug("Load data rows cost: " + (System.currentTimeMillis() - start) + " millis.");
		
		return list.iterator();
	}
	
	public ItemContext createItemContext(DataRow row) {
		ItemContext itemContext = new ItemContext();
		itemContext.setDataRow(row);
		itemContext.setReportPanel(this);
		itemContext.setDataGrid(dataGrid);
		itemContext.setExpressionContext(buildExpressionContext(row));
		itemContext.setReportSet(getReportSet());
		itemContext.setBuild(getBuild());
		itemContext.setConfiguration(getConfiguration());
		return itemContext;
	}

	public Map<String, Object> buildExpressionContext(DataRow row) {
		// Starts from the row's values and adds the row itself as currentRow, which replaces any
		// row value already under that key.
		Map<String, Object> map = row.toMap();
		map.put("currentRow", row);
		
		return map;
	}

	@Override
	public TableRenderer getRenderer() {
		// The constructor takes a TableRenderer and passes it to the superclass, which this casts
		// back.
		return (TableRenderer)super.getRenderer();
	}

	public DataGrid getDataGrid() {
		return dataGrid;
	}

	public ReportDataProvider getProvider() {
		return provider;
	}
}
