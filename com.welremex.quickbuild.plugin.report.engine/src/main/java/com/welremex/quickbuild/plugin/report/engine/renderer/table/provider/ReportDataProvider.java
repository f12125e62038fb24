package com.welremex.quickbuild.plugin.report.engine.renderer.table.provider;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.Order;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Feeds a data grid with the rows of its table report panel. Paging and sorting are handed to the
 * panel, which pushes them into the SQL query (or pages the passthrough report in memory). The row
 * count is counted once per request and dropped on detach.
 */
public class ReportDataProvider extends SortableDataProvider<ItemContext> {

	private static final long serialVersionUID = 1L;

	private final TableReportPanel reportPanel;
	
	private transient Integer size;

	public ReportDataProvider(TableReportPanel reportPanel) {
		this.reportPanel = reportPanel;
	}

	public Iterator<? extends ItemContext> iterator(int first, int count) {
		return reportPanel.iterator(first, count);
	}

	public int size() {
		if (size == null) 
			size = countRows();
		return size;
	}

	/**
	 * Counts the rows the panel's query yields with its current filters, ignoring paging and order.
	 */
	protected int countRows() {
		DataReport passthrough = reportPanel.getContext().getPassthroughReport();
		if (passthrough != null)
			return passthrough.getRowsCount();
		
		if (!reportPanel.isShowReports())
			return 0;
		
		ReportDataSource rds = reportPanel.getDataSource();
		if (rds == null)
			return 0;
		
		File dbDir = reportPanel.getDbDir();
		if (!dbDir.exists())
			return 0;
		
		CategoryDb db = reportPanel.getRenderer().getCategory().getCategoryDb(dbDir);
		if (!db.exists())
			return 0;
		
		SqlBuilder query = rds.toQuery(reportPanel.getContext().getExpressionContext());
		query.where(reportPanel.getFilters());
		query.clearOrderBy();
		query.setLimit(0);
		query.setOffset(0);
		
		try {
			db.open(DbStore.Mode.READ_ONLY, "ReportDataProvider::countRows");
			Number count = db.queryForObject("SELECT COUNT(*) FROM (" + query.toSqlString() + ")", 
					Long.class, query.getParams());
			return count == null ? 0 : count.intValue();
		} finally {
			db.close();
		}
	}

	/**
	 * The current sort as orders; a sort property may name several comma separated columns.
	 */
	public List<Order> getOrders() {
		List<Order> orders = Lists.newArrayList();
		SortParam sort = getSort();
		if (sort == null || Strings.isNullOrEmpty(sort.getProperty()))
			return orders;
		
		for (String each: new CSVParser().tokenize(sort.getProperty())) {
			if (!Strings.isNullOrEmpty(each))
				orders.add(new Order(each, sort.isAscending()));
		}
		return orders;
	}

	public IModel<ItemContext> model(ItemContext object) {
		return Model.of(object);
	}

	@Override
	public void detach() {
		size = null;
		super.detach();
	}

	public TableReportPanel getReportPanel() {
		return reportPanel;
	}

}
