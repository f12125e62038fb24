/*
 * Base aggregation that folds a build's per-reportset reports of one category into a
 * configuration-level aggregation store. aggregate picks the reportsets (all of the build's, or
 * the listed ones whose build directories exist) and takes a write lock for the aggregation
 * directory. It then proceeds only when the build is newer than the one stored in the overview
 * table. It merges the first row of each reportset's stats report into one overview row, replaces
 * the configuration's previous overview row, saves a stats row computed from the overview table,
 * and optimizes the database. Subclasses supply getCategory and may override the report names and
 * the row hooks.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.aggregation;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.AlwaysNewValue;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.DataRowMerger;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.time.DateUtils;

/**
 * Base class of the implementation of each aggregator.
 */
public abstract class ReportAggregator extends Aggregation {

	private static final long serialVersionUID = 1L;

	/**
	 * Comma-separated reportset names; only null selects all reportsets of the build, while a
	 * value holding only commas and blanks selects none.
	 */
	private String reportsets;

	public abstract ReportCategory getCategory();
	
	/**
	 * Return the aggregation overall report name, default name: agg_overview.
	 */
	protected String getAggregationOverviewReportName() {
		return "agg_overview";
	}

	protected String getAggregationStatsReportName() {
		return "agg_stats";
	}
	
	/**
	 * Per-build report whose first row each reportset contributes to the overview.
	 */
	protected String getStatsReportName() {
		return "stats";
	}

	@Override
	public void aggregate(Configuration configuration, Build build) {
		long start = System.currentTimeMillis();

		ReportCategory category = getCategory();

		String defined = getReportsets();
		List<String> availables = Lists.newArrayList();
		if (defined == null) {
			availables = Lists.newArrayList(category.getReportSetsOfBuild(build));
		} else {
			// For example, " unit, ,integration " splits to "unit" and "integration", and each is
			// kept only if its report directory exists for this build.
			String[] reportsets = Iterables.toArray(Splitter.on(',')
					.trimResults().omitEmptyStrings().split(defined),
					String.class);
			for (String each : reportsets) {
				File dir = category.getReportDirOfBuild(build, each);
				if (dir.exists()) {
					availables.add(each);
				}
			}
		}

		// Returns before the aggregation directory is created or locked.
		if (availables.isEmpty()) {
			Context.getLogger().debug(
					"No build reports need be aggregated for category "
							+ category.getName() + ", build: " + build.getId()
							+ ", to configuration: " + configuration.getPathName());
			return;
		}

		// The lock is held across the check and both writes, and the finally releases it even when
		// needAggregate returns early.
		File aggregateDir = category.createCategoryDirOfAggregation(configuration);
		Lock lock = LockUtils.lockForWrite(aggregateDir);
		try {
			// The working directory is named after this aggregation, not after any source
			// reportset.
			String reportset = getName();
			File workingDir = category.getReportDirOfAggregation(configuration, reportset);
			
			CategoryDb db = category.getCategoryDb(workingDir);

			if (!needAggregate(db, build)) {
				return;
			}
			
			aggregateLatest(build, workingDir, availables);
			
			aggregateStats(build, workingDir);
			
			category.optimizeDb(workingDir);
		} finally {
			lock.unlock();
		}
		
		// Reached only after a real aggregation; both early returns skip this log.
		Context.getLogger().info(
				"Aggregation '" + getName() + "' finished in "
						+ DataTypes.DURATION.asString(Long.valueOf(System.currentTimeMillis() - start)));
	}

	/**
	 * Opens the store read-only and reads the buildId stored for the configuration. With a stored
	 * 41, build 42 returns true, while builds 41 or 40 return false; no stored row also returns
	 * true.
	 */
	boolean needAggregate(CategoryDb db, Build build) {
		try {
			db.open(DbStore.Mode.READ_ONLY, "ReportAggregator::needAggregate");
			SqlBuilder query = SqlBuilder
					.query()
					.select("buildId")
					.from(getAggregationOverviewReportName())
					.where(Restrictions.eq("configurationId",
							build.getConfiguration().getId()));
			Long buildId = db.queryForLong(query);
			
			return buildId == null || build.getId() > buildId;
		} finally {
			db.close();
		}
	}
	
	/**
	 * The overview report gets one row; reportsets without a directory or with an empty stats
	 * report add nothing to it, and only row 0 of each stats report is merged.
	 */
	protected void aggregateLatest(Build build, File workingDir, List<String> reportsets) {
		ReportCategory category = getCategory();

		DataReport aggregateReport = category.createReport(getAggregationOverviewReportName());
		DataRow destRow = aggregateReport.addRow();
		for (String each : reportsets) {
			File sourceDir = category.getReportDirOfBuild(build, each);
			if (sourceDir.exists()) {
				DataReport sourceReport = category.loadReport(sourceDir, getStatsReportName());
				if (!sourceReport.isEmpty()) {
					DataRow sourceRow = sourceReport.getRow(0);
					aggregateOverview(sourceRow, destRow);
				}
			}
		}

		// The key columns are set after all merges, so these are the values that get saved.
		updateOverviewRow(build, reportsets, destRow);
		
		CategoryDb db = category.getCategoryDb(workingDir);
		try {
			db.open(DbStore.Mode.READ_WRITE, "ReportAggregator::aggregateLatest"); 
			// Deleting first leaves one overview row per configuration, the row that needAggregate
			// reads back.
			db.update("DELETE FROM " + getAggregationOverviewReportName() + " WHERE configurationId = " + build.getConfiguration().getId());
		
			db.saveReport(aggregateReport, null);
		} finally {
			db.close();
		}
	}
	
	/**
	 * The day column gets the full end date and time; only the stats row truncates it.
	 */
	protected void updateOverviewRow(Build build, List<String> reportsets, 
			DataRow destRow) {
		Date day = build.getEndDate();
		destRow.setValue("configurationId", build.getConfiguration().getId());
		destRow.setValue("day", day);
		destRow.setValue("buildId", build.getId());
		
		BuildFragment bf = new BuildFragment(build);
		destRow.setValue("buildfrag", bf);
	}

	/**
	 * Hook that combines one source row into the destination through DataRowMerger; override to
	 * change how values combine.
	 */
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		new DataRowMerger().process(sourceRow, destRow);
	}

	/**
	 * Empty hook, called on the stats row just before it is saved.
	 */
	protected void updateStatsRow(DataRow row) {
	}

	/**
	 * Default statistics over overview rows whose day is not after the build's end date.
	 */
	protected Map<String, Object> getOverviewStats(Build build,
			File aggregationDir) {
		ReportCategory category = getCategory();

		return category.getDefaultStats(aggregationDir, getAggregationOverviewReportName(),
				Restrictions.le("day", build.getEndDate()));
	}

	protected void aggregateStats(Build build, File aggregationDir) {
		ReportCategory category = getCategory();
		Map<String, Object> stats = getOverviewStats(build, aggregationDir);
		DataReport report = category.createReport(getAggregationStatsReportName());
		DataRow row = report.addRow();
		row.fromMap(stats);
		// Truncating to the date turns an end time of 14:35 into midnight of that day.
		row.setValue("day", DateUtils.truncate(build.getEndDate(),
				Calendar.DATE));
		
		updateStatsRow(row);
		
		// AlwaysNewValue is passed so each aggregation's stats row is written as a new value.
		category.saveReport(aggregationDir, report, new AlwaysNewValue());
	}

	/**
	 * Keeps primary columns plus any id-typed or non-numeric columns, so only numeric non-id
	 * columns are left out.
	 */
	protected String[] getAggregateColumns() {
		ReportCategory category = getCategory();
		ReportMetaData meta = category.getMeta(getAggregationOverviewReportName());

		List<String> list = Lists.newArrayList();

		for (DataColumn each : meta.getColumns()) {
			if (each.isPrimary()) {
				list.add(each.getColumnName());
			} else {
				if (each.getDataType().isIdType()
						|| !each.getDataType().isNumericType()) {
					list.add(each.getColumnName());
				}
			}
		}

		return Iterables.toArray(list, String.class);
	}

	@Editable(name = "Report sets", description = "Specify the reportsets to be aggregated. Comma to separate each other, leave empty to aggregate all available reportsets.")
	public String getReportsets() {
		return reportsets;
	}

	public void setReportsets(String reportsets) {
		this.reportsets = reportsets;
	}

}
