/*
 * A Wicket panel base that loads a report and summary statistics from a category database on disk,
 * and renders page script for them. Two detachable models keep the default report and the stats
 * for one request; onDetach clears both so the next render reloads them. Queries come from the
 * renderer's data source, filtered by the report definition and, unless the renderer opts out, the
 * session filter. The database directory depends on the renderer mode, the current report set and
 * the build or configuration, falling back to the static Context. Report-set and filter events
 * update state and re-add the panel to the Ajax target.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStatsMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.StatsQuery;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.datatype.LongType;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;
import com.welremex.quickbuild.plugin.report.engine.web.event.ReportFilterChanged;
import com.welremex.quickbuild.plugin.report.engine.web.event.ReportSetChanged;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public abstract class AbstractReportPanel extends Panel {

	private static final long serialVersionUID = 1L;

	protected final AbstractRenderer renderer;

	private final IModel<DataReport> defaultReportModel;

	private final IModel<ReportStats> statsModel;

	/**
	 * Transient, so it is null after deserialization; getData recreates it lazily instead of
	 * reading this field directly.
	 */
	private transient Map<String, Object> data = Maps.newHashMap();

	/**
	 * Starts as the context's report set and is replaced by ReportSetChanged events; getDbDir
	 * reads it, so a change points every later query at another directory.
	 */
	private String reportset;

	public AbstractReportPanel(String id, AbstractRenderer renderer,
			IModel<RendererContext> model) {
		super(id, model);
		this.renderer = renderer;
		this.reportset = getContext().getReportSet();
		// Guava throws NullPointerException here, so a context without a report set fails at
		// construction rather than at first render.
		Preconditions.checkNotNull(reportset,
				"Reportset must be set before render report panel.");

		// Needed so the panel can be added to an Ajax target and so getMarkupId gives a stable id
		// for the script selectors.
		setOutputMarkupId(true);

		// Loads on the first getObject and keeps the result until detach, so repeated
		// getReportStats calls in one request query the database once.
		statsModel = new LoadableDetachableModel<ReportStats>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected ReportStats load() {
				return loadReportStats();
			}
		};

		defaultReportModel = new LoadableDetachableModel<DataReport>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected DataReport load() {
				return loadDefaultReport();
			}
		};

	}

	/**
	 * Joins the bar animation, the subclass default script and the renderer's custom script, then
	 * runs the whole text through Velocity with buildScriptContext as variables.
	 */
	public String loadJavaScript() {
		// The selector is scoped to this panel's markup id, so only its own .bar elements animate,
		// each to the width stored in its rel attribute.
		StringBuffer sb = new StringBuffer();

		// update report bar with animation
		sb.append("$('#")
				.append(getMarkupId())
				.append(" .bar').each(function() {var w = $(this).attr('rel'); $(this).animate({width: w});});");

		// update with default javascript
		String defaultScript = getDefaultScript();
		if (!Strings.isNullOrEmpty(defaultScript)) {
			sb.append(defaultScript);
		}

		// update with customized script
		String script = renderer.getScript();
		if (!Strings.isNullOrEmpty(script)) {
			sb.append(script);
		}

		script = sb.toString();
		if (!Strings.isNullOrEmpty(script)) {
			// Velocity evaluation lets scripts use $panelId; subclasses add variables by
			// overriding buildScriptContext.
			script = ReportHelper.evaluateVelocity(script, buildScriptContext());
			sb = new StringBuffer();
			sb.append(script);
			return sb.toString();
		}

		return null;
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);

		String javascript = loadJavaScript();
		if (!Strings.isNullOrEmpty(javascript)) {
			// Used for full page loads; Ajax updates get the same script through onAjaxEvent.
			response.renderOnDomReadyJavaScript(javascript);
		}
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
	}

	// default implementation
	protected String getDefaultScript() {
		return null;
	}

	protected Map<String, Object> buildScriptContext() {
		String markupId = getMarkupId();
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("panelId", markupId);
		return context;
	}

	public ReportDataSource getDataSource() {
		return renderer.getDataSource();
	}

	protected DataReport createReport() {
		ReportDataSource rds = renderer.getDataSource();
		return renderer.getCategory().createReport(rds.getMainTable());
	}

	/**
	 * Without renderer metadata the stats hold one TOTALS long column, matching the default
	 * COUNT(*) AS TOTALS query from getStatsQueries.
	 */
	protected ReportStatsMetaData getStatsMeta() {
		ReportMetaData meta = renderer.getMeta();
		if (meta == null) {
			ReportStatsMetaData statsMeta = new ReportStatsMetaData();
			statsMeta.addColumn(new DataColumn("TOTALS", new LongType()));
			return statsMeta;
		} else {
			return new ReportStatsMetaData(meta, true);
		}
	}

	/**
	 * Merges the report definition filter with the session filter, then drops filters on columns
	 * the metadata lacks so the query names no unknown column.
	 */
	public List<Filter> getFilters() {
		ReportFilter actual = new ReportFilter();

		// report filter define in report xml file
		ReportFilter reportFilter = getContext().getReportFilter();
		actual.addReportFilter(reportFilter);

		// Drop-down renderers and renderers flagged to ignore session filters use only the report
		// definition filter.
		if (!renderer.isInDropDown() && !renderer.isIgnoreSessionFilter()) {
			// customized user search filters.
			reportFilter = SessionData.get().getFilter();
			actual.addReportFilter(reportFilter);
		}

		ReportMetaData meta = getRenderer().getMeta();
		if (meta == null)
			return actual.getAllFilters();

		Set<String> names = actual.getAllColumnNames();
		int pos;
		for (Iterator<String> it = names.iterator(); it.hasNext();) {
			String column = it.next();
			// Qualified names keep the part after the first dot, e.g. "build.STATUS" becomes
			// "STATUS"; with no dot indexOf gives -1 and substring(0) keeps the whole name.
			pos = column.indexOf(".");
			column = column.substring(pos + 1);
			if (!meta.hasColumn(column))
				actual.remove(column);
		}

		return actual.getAllFilters();
	}

	public DataReport getDefaultReport() {
		return defaultReportModel.getObject();
	}

	public boolean isShowReports() {
		return ReportHelper.isShowReports(renderer.getCategory());
	}

	/**
	 * Fills one stats row: each stats query gets a fresh SqlBuilder with its own select columns,
	 * the current filters, and order and grouping cleared.
	 */
	protected ReportStats loadReportStats() {
		long start = System.currentTimeMillis();

		List<StatsQuery> queries = getStatsQueries();
		ReportDataSource rds = renderer.getDataSource();
		List<? extends Filter> filters = getFilters();

		ReportStats stats = new ReportStats(getStatsMeta());
		DataRow row = stats.addRow();

		File dbDir = getDbDir();

		// A missing directory or hidden reports gives stats with one empty row.
		if (dbDir.exists() && isShowReports()) {
			CategoryDb db = renderer.getCategory().getCategoryDb(dbDir);
			// Returns before opening, so the finally block never closes a database that was not
			// opened.
			if (!db.exists())
				return stats;

			// The finally block closes the database even if a query throws, and logs the elapsed
			// time when debug is enabled.
			try {
				db.open(DbStore.Mode.READ_ONLY, "AbstractReportPanel::loadReportStats");

				for (StatsQuery each : queries) {
					SqlBuilder query = rds.toQuery(getContext()
							.getExpressionContext());
					query.getSelectColumns().clear();
					query.select(each.getSelectColumns());
					query.where(filters);
					query.clearOrderBy();
					query.clearGroupBy();
					query.setLimit(0);

					// Enum queries group by their first select column and take the aggregate from
					// the second; e.g. STATUS grouped with value SUCCESSFUL and count 12 sets
					// STATUS_SUCCESSFUL to 12. Null or empty group values are skipped.
					if (each.isForEnum()) {
						String columnName = each.getSelectColumns()[0];

						query.groupby(columnName);

						List<Object[]> list = db.queryForArrayList(query);
						for (Object[] array : list) {
							String enumValue = (String) array[0];
							if (Strings.isNullOrEmpty(enumValue))
								continue;

							Object value = array[1];
							row.setValue(columnName + "_" + enumValue, value);
						}
					} else {
						// Non-enum queries return one row whose keys, such as TOTALS, become stats
						// column names directly.
						Map<String, Object> result = db.queryForMap(query);
						for (String key : result.keySet()) {
							row.setValue(key, result.get(key));
						}
					}
				}

				return stats;
			} finally {
				db.close();
				if (Context.getLogger().isDebugEnabled()) {
					Context.getLogger().debug(
							"Load report stats cost: "
									+ (System.currentTimeMillis() - start)
									+ " millis");
				}
			}
		} else {
			return stats;
		}

	}

	public ReportStats getReportStats() {
		return statsModel.getObject();
	}

	protected List<StatsQuery> getStatsQueries() {
		List<StatsQuery> list = renderer.getStatsQueries();
		// A renderer with no stats queries gets one plain total-row count.
		if (list.isEmpty()) {
			StatsQuery query = new StatsQuery();
			query.setForEnum(false);
			query.setSelectColumns(new String[] { "COUNT(*) AS TOTALS" });
			return Lists.newArrayList(query);
		}

		return list;
	}

	protected DataReport loadDefaultReport() {
		return loadReport(createQuery());
	}

	protected SqlBuilder createQuery() {
		ReportDataSource rds = renderer.getDataSource();
		// Returns null when the renderer has no data source.
		if (rds == null)
			return null;
		SqlBuilder query = rds.toQuery(getContext().getExpressionContext());
		query.where(getFilters());
		return query;
	}

	/**
	 * A passthrough report in the context bypasses all database access; otherwise the category
	 * loads from the directory, or an empty report named after the renderer is returned.
	 */
	protected DataReport loadReport(SqlBuilder query) {
		DataReport passthrough = getContext().getPassthroughReport();
		if (passthrough != null)
			return passthrough;

		ReportCategory category = renderer.getCategory();

		File dbDir = getDbDir();
		if (dbDir.exists() && isShowReports()) {
			return category.loadReport(dbDir, query);
		} else {
			return category.createReport(renderer.getReportName());
		}

	}

	public RendererContext getContext() {
		// The model passed to the constructor holds the RendererContext, so this cast holds as
		// long as that model is not replaced.
		return (RendererContext) getDefaultModelObject();
	}

	/**
	 * Falls back to the static Context build when the renderer context has none.
	 */
	protected Build getBuild() {
		Build b = getContext().getBuild();
		if (b != null)
			return b;
		return Context.getBuild();
	}

	protected Configuration getConfiguration() {
		Configuration c = getContext().getConfiguration();
		if (c == null) {
			return Context.getConfiguration();
		} else {
			return c;
		}
	}

	public File getDbDir() {
		ReportCategory category = renderer.getCategory();

		File dbDir;
		// STATISTICS reads the configuration's stats directory, both aggregation modes the
		// aggregation directory, and every other mode the directory of the build.
		switch (renderer.getMode()) {
		case STATISTICS:
			dbDir = category.getReportDirOfStats(getConfiguration(),
					getReportSet());
			break;
		case AGGREGATION_OVERVIEW:
		case AGGREGATION_STATS:
			dbDir = category.getReportDirOfAggregation(getConfiguration(),
					getReportSet());
			break;
		default:
			dbDir = category.getReportDirOfBuild(getBuild(), getReportSet());
			break;
		}

		if (Context.getLogger().isDebugEnabled()) {
			Context.getLogger().debug("Report dir: " + dbDir);
		}

		return dbDir;
	}

	public String getReportSet() {
		return reportset;
	}

	public AbstractRenderer getRenderer() {
		return renderer;
	}

	/**
	 * Re-sends the script in the Ajax response so bars animate and custom scripts run again after
	 * a partial update.
	 */
	public void onAjaxEvent(AjaxEvent event) {
		String javascript = loadJavaScript();
		if (!Strings.isNullOrEmpty(javascript)) {
			event.getTarget().appendJavaScript(javascript);
		}
	}

	@Override
	public void onEvent(IEvent<?> sink) {
		// The specific event types are tested before AjaxEvent because ReportSetChanged is itself
		// handled as an AjaxEvent and would otherwise skip the report-set update.
		if (sink.getPayload() instanceof ReportSetChanged) {
			onEvent((ReportSetChanged) sink.getPayload());
		} else if (sink.getPayload() instanceof ReportFilterChanged) {
			onEvent((ReportFilterChanged) sink.getPayload());
		} else if (sink.getPayload() instanceof AjaxEvent) {
			onAjaxEvent((AjaxEvent) sink.getPayload());
		}
	}

	public void onEvent(ReportSetChanged event) {
		// The script is built before the report set is replaced; re-adding the panel then
		// re-renders it against the new set's directory.
		onAjaxEvent(event);
		reportset = event.getReportset();
		event.getTarget().add(new Component[] { this });
	}

	public void onEvent(ReportFilterChanged event) {
		ReportFilter filter = event.getFilter();
		// Stored in the session, so later getFilters calls of panels that do not skip session
		// filters also apply it.
		SessionData.get().setFilter(filter);
		event.getTarget().add(new Component[] { this });
	}

	public Map<String, Object> getData() {
		if (data == null) {
			data = Maps.newHashMap();
		}
		return data;
	}

	@Override
	public void onDetach() {
		// Clearing both cached models makes the next request reload with the current report set
		// and filters.
		defaultReportModel.detach();
		statsModel.detach();
		super.onDetach();
	}

	public String getAjaxIndicatorMarkupId() {
		return "global-ajax-indicator";
	}

}
