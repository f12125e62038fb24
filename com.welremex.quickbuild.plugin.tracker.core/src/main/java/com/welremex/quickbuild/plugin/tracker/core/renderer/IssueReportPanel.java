/*
 * Shows a paged table of issue rows for a build's changes report and fills each row with live data
 * from an issue tracker. iterator takes one page of rows, either from a passthrough report that is
 * sorted in memory and then sliced, or from a SQL query with limit, offset and ordering.
 * createContexts then asks fetchIssues for all keys on the page in a single call, copies each
 * returned issue into its row, and removes rows the tracker did not return. Subclasses must
 * implement isConnectionFailed; while it returns true nothing is fetched, so every page comes out
 * empty. Tracker errors are logged and shown on dataGrid.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.changes.renderer.ChangesReportPanel;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.Order;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.GridColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.model.IModel;

public abstract class IssueReportPanel extends ChangesReportPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Key under which createContexts stores the fetched Issue in each ItemContext; the class-name
	 * prefix keeps it apart from plain keys such as ISSUE_URL.
	 */
	public static final String ISSUE_CONTEXT_KEY = IssueReportPanel.class.getName() + ".ISSUE";
	
	/**
	 * Resolves the plugin that declares the renderer's category class and calls createTracker on
	 * every invocation, so createItemContext asks for a tracker once per row. Plugins that do not
	 * extend AbstractTrackerPlugin get a QuickbuildException unless a subclass overrides this
	 * method.
	 */
	protected IssueTracker getTracker() {
		Plugin plugin = PluginManager.instance.getDeclaringPlugin(getRenderer().getCategory().getClass());
		if (plugin instanceof AbstractTrackerPlugin) {
			return ((AbstractTrackerPlugin)plugin).createTracker();  
		} else
			throw new QuickbuildException("Please override getTracker() method if you didn't inherit from AbstractTrackerPlugin.");
	}
	
	/**
	 * Sets up the connection to the tracker for this panel. Returns the error message when it
	 * cannot be set up, otherwise null.
	 */
	protected String initConnection() {
		return null;
	}
	
	/**
	 * When true, fetchIssues returns an empty map, so createContexts removes every row.
	 */
	protected abstract boolean isConnectionFailed();
	
	public IssueReportPanel(String id, TableRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}

	@Override
	protected List<IColumn<ItemContext>> getColumns() {
		// Copies the parent's columns into a new list so that adding the op column leaves the
		// parent's list unchanged.
		List<IColumn<ItemContext>> columns = Lists.newArrayList(super.getColumns());
		IColumn<ItemContext> opColumn = createOpColumn();
		if (opColumn != null)
			columns.add(opColumn);
		return columns;
	}
	
	@Override
	public String getDefaultScript() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getDefaultScript());
		// Binds hoverIntent on each grid row to toggle the tr-on-focus class, with sensitivity 1
		// and a 10 ms polling interval.
		sb.append("$('#$gridId tr').hoverIntent({"
				+ "over: function() { $(this).addClass('tr-on-focus'); }, "
				+ "\t\t\t\t\t\t\t out: function() { $(this).removeClass('tr-on-focus'); },"
				+ "\t\t\t\t\t\t\t sensitivity: 1, interval: 10 });");

		return sb.toString();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected IColumn<ItemContext> createOpColumn() {
		// Only users with the LINK_ISSUES permission get the delete column; the null returned
		// otherwise is skipped by getColumns.
		if (SecurityHelper.hasPermission("LINK_ISSUES")) {
			TableColumn opColumn = new TableColumn(getRenderer());
			opColumn.addItem(new DeleteIssueItem(getRenderer()));
			opColumn.setCss("issue-action");
			// The raw cast, covered by the suppressed warnings, makes the GridColumn fit the
			// IColumn<ItemContext> return type.
			return (IColumn) new GridColumn(opColumn);
		} else {
			return null;
		}
	}
	
	protected DataGrid newDataGrid(String id) {
		// The grid shares this panel's provider, so its sort orders are the ones iterator reads.
		return new IssueDataGrid(id, getColumns(), provider, this);
	}
	
	/**
	 * Loads issue report rows from the passthrough report or by querying the report data.
	 * 
	 */
	public Iterator<ItemContext> iterator(int first, int count) {
		long start = System.currentTimeMillis();
		// With reports hidden, no rows are loaded and the tracker is never queried.
		if (!isShowReports()) 
			return Collections.<ItemContext>emptyIterator();

		DataReport passthrough = getContext().getPassthroughReport();
		
		DataReport report;

		List<Order> orders = Lists.newArrayList();
		// When a comparing build exists, buildId goes ahead of the provider's orders, so rows are
		// grouped by build before the user's sort applies.
		if (ChangesHelper.hasComparingBuild())
			orders.add(new Order("buildId", false));
			
		orders.addAll(provider.getOrders());

		if (passthrough != null) {
			if (!orders.isEmpty())
				passthrough.sortRows(orders);

			// Clamps the end of the page to the row count; for example, first=20, count=10 and 25
			// rows give subList(20, 25).
			int toIndex = Math.min(first+count, passthrough.getRowsCount());
			// Copies the sublist because subList is a view; without the copy, removals in
			// createContexts would delete rows from the passthrough report itself.
			List<DataRow> rows = Lists.newArrayList(passthrough.getRows().subList(first, toIndex));
			report = passthrough.newInstance(false);
			report.setRows(rows);
		} else {
			SqlBuilder query = createQuery();

			query.limit(count);
			query.offset(first);
			// The query keeps whatever ordering createQuery gave it unless some order is set here.
			if (!orders.isEmpty()) {
				query.clearOrderBy();
				query.orderby(orders);
			} 

			report = loadReport(query);
		}
		
		if (Context.getLogger().isDebugEnabled()) 
			Context.getLogger().debug("Load data rows cost: " + (System.currentTimeMillis() - start) + " millis.");
		
		List<ItemContext> list = createContexts(report);

		return list.iterator();
	}

	/*
	 * Retrieves issue state from issue tracker to display in build report.
	 */
	private List<ItemContext> createContexts(DataReport report) {
		List<DataRow> rows = report.getRows();

		// Keys are collected in row order so that all issues on the page come from one tracker
		// call.
		List<String> ids = new ArrayList<String>();
		for (DataRow row: rows) 
			ids.add(row.getValueAsString("issueKey"));
		
		List<ItemContext> list = Lists.newArrayList();
		
		try {
			Map<String, Issue> issues = fetchIssues(ids);
			Iterator<DataRow> it = rows.iterator();
			while (it.hasNext()) {
				DataRow row = it.next();
				
				String id = row.getValueAsString("issueKey");
				Issue issue = issues.get(id);
				// Rows whose key is missing from the result are removed from the report's own
				// list, so a page can hold fewer than count items.
				if (issue == null) {
					it.remove();
				} else {
					// Copies the issue's bean properties into the row so that columns show current
					// tracker values.
					row.fromBean(issue, true);
					ItemContext c = createItemContext(row);
					c.put(ISSUE_CONTEXT_KEY, issue);
					list.add(c);
				}
			}
		} catch (TrackerException e) {
			// On failure the error is logged and shown on the grid, and whatever contexts were
			// built so far are returned.
			Context.getLogger().error("Update issues failed from server!", e);
			onUpdateIssuesFailed(e.getMessage());
		}
		
		return list;
	}

	@Override
	public ItemContext createItemContext(DataRow row) {
		ItemContext context = super.createItemContext(row);
		context.put("ISSUE_URL", getTracker().getIssueUrlPattern());
		return context;
	}

	/**
	 * Returns issues keyed by issue key, matching the issueKey values that createContexts looks
	 * up.
	 */
	protected Map<String, Issue> fetchIssues(List<String> ids) {
		if (isConnectionFailed()) {
			return Collections.emptyMap();
		} else {
			IssueTracker tracker = getTracker();
			return tracker.fetchIssues(ids);
		}
	}
	
	/**
	 * Records the message on dataGrid for display; subclasses may override this to report the
	 * failure some other way.
	 */
	protected void onUpdateIssuesFailed(String msg) {
		dataGrid.error("Update issues failed from server! " + msg);
	}
}
