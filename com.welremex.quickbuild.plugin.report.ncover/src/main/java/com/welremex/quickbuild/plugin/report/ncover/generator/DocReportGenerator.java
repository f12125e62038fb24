/*
 * Merges per-document totals into the rows already in the destination report, after the inherited
 * execution step has run. The classes table of the category database is grouped by docId, and each
 * grouped result is copied into the destination row that has the same docId. The symbol, method
 * and branch coverage values on that row are then recomputed from the merged figures. The database
 * is open only for the query, so the merging works on an in-memory list.
 */
package com.welremex.quickbuild.plugin.report.ncover.generator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.generator.DefaultGenerator;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.ncover.NCoverHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocReportGenerator extends DefaultGenerator {

	private static final long serialVersionUID = 1L;

	public DocReportGenerator(ReportCategory category) {
		super(category);
	}

	@Override
	protected void doExecute() {
		super.doExecute();
		// This must follow super.doExecute(), because the merge only updates rows that already
		// exist; a docId with no row at this point gets no totals.
		groupFromClassReport();
	}

	protected void groupFromClassReport() {
		File dbDir = getContext().getWorkingDir();

		ReportCategory category = getCategory();
		CategoryDb db = category.getCategoryDb(dbDir);
		DataReport dest = getContext().getDestReport();

		List<Map<String, Object>> list = Lists.newArrayList();
		try {
			db.open(DbStore.Mode.READ_WRITE,
					"DocReportGenerator::groupFromClassReport");
			// Selects docId plus the shared group columns, aggregated per docId; the finally block
			// closes the database even when the query fails.
			SqlBuilder query = SqlBuilder.query().select(getSelects())
					.from("classes")
					.groupby("docId");
			list = db.queryForMapList(query);
		} finally {
			db.close();
		}

		// maps each docId to its row index in the destination report
		Map<Long, Integer> indexes = Maps.newHashMap();

		// If two destination rows share a docId, the later index overwrites the earlier one, so
		// only the last such row receives the merged values.
		for (int i = 0; i < dest.getRowsCount(); i++) {
			DataRow row = dest.getRow(i);
			indexes.put(row.getLong("docId"), i);
		}

		for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
			Map<String, Object> map = it.next();
			Long docId = (Long) map.get("docId");
			// Grouped docIds with no matching destination row are skipped rather than appended.
			if (!indexes.containsKey(docId))
				continue;
			DataRow row = dest.getRow(indexes.get(docId));

			for (Map.Entry<String, Object> each : map.entrySet()) {
				row.setValue(each.getKey(), each.getValue());
			}

			// These run after the copy loop so the helpers read the freshly merged totals rather
			// than the values the row held before.
			row.setValue("symbolCoverage",
					NCoverHelper.getSymbolCoverage(row));
			row.setValue("methodCoverage",
					NCoverHelper.getMethodCoverage(row));
			row.setValue("branchCoverage",
					NCoverHelper.getBranchCoverage(row));
		}

	}

	/**
	 * Returns docId followed by every entry of NCoverHelper.GROUP_COLUMNS, in that order; with
	 * three group columns the array has four entries.
	 */
	String[] getSelects() {
		List<String> list = Lists.newArrayList();
		list.add("docId");
		list.addAll(Arrays.asList(NCoverHelper.GROUP_COLUMNS));
		return Iterables.toArray(list, String.class);
	}

}
