/*
 * Converts custom statistics data stored in an older layout into the current "stats" report of a
 * category. migrate1 rebuilds the old category shape from the plugin setting through
 * createCategory and createMeta, then branches on whether the context carries a build. For a
 * build, each report set's stats-build rows are summed per column; otherwise every stats.xml
 * beneath each report set is merged. Both branches write rows of the form buildId, indName,
 * indValue, one per build and column, and save them with the context's category into the same
 * report set directory they read from.
 */
package com.welremex.quickbuild.plugin.report.customstats.migration;

import com.google.common.base.Preconditions;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.customstats.CustomStatsCategory;
import com.welremex.quickbuild.plugin.report.customstats.DataColumnDef;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportGroup;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class CustomStatsMigrator extends ReportCategoryMigrator {

	@SuppressWarnings("deprecation")
	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		ReportCategory category = context.getCategory();
		Build build = context.getBuild();
		File categoryDir = context.getDir();
		Configuration c;
		if (build != null) {
			c = build.getConfiguration();
		} else {
			c = context.getConfiguration();
		}
		Preconditions.checkNotNull(c, 
				"Configuration should not be null.");
		CustomStatsCategory def = PluginSetting.getCategoryDefById(category.getId());
		if (def == null) {
			throw new QuickbuildException(
					"No report category " + category.getId() + " defined in configuration ");
		}
		// Describes the old layout, whose reports hold buildId plus one column per defined column,
		// so the old XML files can be loaded against it.
		ReportCategory old = createCategory(def);
		List<DataColumnDef> columns = def.getColumns();
		String[] reportsets = old.getReportSets(categoryDir);
		// No report sets means nothing to migrate and nothing is written.
		if (reportsets.length == 0)
			return;
		if (build != null) { // build report
			for (String each : reportsets) {
				DataReport report = old.createReport("stats-build");
				File reportDir = new File(categoryDir, each);
				File reportFile = new File(reportDir, report.getOutputName());
				if (reportFile.exists()) {
					report.loadFromXML(reportFile);
					// Totals are keyed case-insensitively, so column names differing only in case
					// share one sum. Example: two rows with Tests 3 and 5 give Tests 8.0, which
					// becomes a single row.
					Map<String, Double> map = CaseInsensitiveMap.create();
					for (DataRow row : report.getRows()) {
						for (DataColumnDef column : columns) {
							Object obj = row.getValue(column.getColumnName());
							Double d = (Double) DataTypes.DOUBLE.typeCast(obj);
							if (map.containsKey(column.getColumnName())) {
								Double current = map.get(column.getColumnName());
								d += current;
							}
							map.put(column.getColumnName(), d);
						}
					}			
					// One row per summed column; each row carries the id of the context's build,
					// not a value read from the old file.
					DataReport statsReport = category.createReport("stats");
					for (String key : map.keySet()) {
						DataRow row = statsReport.addRow();
						row.setValue("buildId", build.getId());
						row.setValue("indName", key);
						row.setValue("indValue", map.get(key));
					}
					category.saveReport(reportDir, statsReport);
				}
			}
		} else { // statistics report
			for (String each : reportsets) {
				File reportDir = new File(categoryDir, each);
				Collection<File> files = FileUtils.listFiles(reportDir, "**/stats.xml");
				DataReport statsReport = category.createReport("stats");
				// Maps buildId:columnName to a row index in statsReport, so a pair seen again in a
				// later file overwrites its row instead of adding one; the last file read wins.
				Map<String, Integer> indexes = CaseInsensitiveMap.create();
				for (File file : files) {
					DataReport oldReport = old.createReport("stats");
					oldReport.loadFromXML(file);
					for (DataRow row : oldReport.getRows()) {
						for (DataColumnDef column : columns) {
							Long buildId = row.getLong("buildId");
							String columnName = column.getColumnName();
							String key = buildId + ":" + columnName;
							Integer i = indexes.get(key);
							DataRow r;
							if (i == null) {
								r = statsReport.addRow();
								// The new row is the last one, so its index is the row count minus
								// one.
								indexes.put(key, statsReport.getRowsCount()-1);
							}
							else
								r = statsReport.getRow(i);
							Double value = (Double) DataTypes.DOUBLE.typeCast(row.getValue(column.getColumnName()));
							r.setValue("buildId", row.getValue("buildId"));
							r.setValue("indName", column.getColumnName());
							r.setValue("indValue", value);
						}
					}
				}
				// Saved even when no stats.xml was found, which gives an empty report for that
				// set.
				category.saveReport(reportDir, statsReport);
			}
		}
	}

	/**
	 * Builds a category with two report metas sharing the same columns: stats-build in the build
	 * group and stats in the statistics group.
	 */
	static ReportCategory createCategory(CustomStatsCategory c) {
		ReportCategory category = new ReportCategory();
		category.setId(c.getCategoryId());
		category.setName(c.getCategoryName());
		category.setOrder(c.getOrdinal());
		
		ReportMetaData statsMeta = createMeta(c);
		statsMeta.setGroup(ReportGroup.BUILD);
		statsMeta.setReportName("stats-build");
		category.addMeta(statsMeta);
		
		statsMeta = createMeta(c);
		statsMeta.setGroup(ReportGroup.STATISTICS);
		statsMeta.setReportName("stats");
		category.addMeta(statsMeta);
		return category;
	}

	/**
	 * Columns are the build id first, then each defined column in definition order.
	 */
	static ReportMetaData createMeta(CustomStatsCategory c) {
		ReportMetaData meta = new ReportMetaData();
        List<DataColumnDef> defs = c.getColumns();
        meta.addColumn(DataColumn.BUILD_ID_COLUMN);
        for (DataColumnDef each : defs) {
        	meta.addColumn(each.toDataColumn());
        }
        return meta;
	}
}
