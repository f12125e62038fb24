/*
 * Aggregates the coverage data of each generator resource into new rows of the destination report.
 * For each resource, the source table named by the resource is queried, grouped by the destination
 * report's primary keys. Each grouped result becomes an appended row, and its coverage percentages
 * are derived from the copied columns. The database is open for the query alone and is closed in a
 * finally block.
 */
package com.welremex.quickbuild.plugin.report.ncover.generator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.group.GroupProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.ncover.NCoverHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NCoverGroupProcessor extends GroupProcessor {

	private static final long serialVersionUID = 1L;

	public NCoverGroupProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		File dbDir = getContext().getWorkingDir();
		ReportCategory category = getCategory();

		CategoryDb db = category.getCategoryDb(dbDir);
		ReportDataSource ds = resource.getReportResource();
		DataReport dest = getContext().getDestReport();

		List<Map<String, Object>> list = Lists.newArrayList();
		try {
			db.open(DbStore.Mode.READ_WRITE, "NCoverGroupProcessor::processResource");
			// Grouping by the destination's primary keys gives one result per key combination, so
			// the rows appended for one resource never repeat a key.
			SqlBuilder query = SqlBuilder.query().select(getSelects(dest))
					.from(ds.getFrom())
					.groupby(dest.getMeta().getPrimaryKeys());
			list = db.queryForMapList(query);
		} finally {
			db.close();
		}

		// Rows are only ever appended, never merged, so resources with overlapping keys produce
		// separate rows for the same key.
		for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
			Map<String, Object> map = it.next();
			DataRow row = dest.addRow();
			for (Map.Entry<String, Object> each : map.entrySet()) {
				row.setValue(each.getKey(), each.getValue());
			}
			// These are set after every selected column is copied, because the helpers compute the
			// percentages from values already in the row.
			row.setValue("symbolCoverage",
					NCoverHelper.getSymbolCoverage(row));
			row.setValue("methodCoverage",
					NCoverHelper.getMethodCoverage(row));
			row.setValue("branchCoverage",
					NCoverHelper.getBranchCoverage(row));
		}
	}

	/**
	 * The primary-key columns come first, then the shared group columns; primary keys a and b with
	 * two group columns give the four-element array a, b, then the two group columns.
	 */
	String[] getSelects(DataReport dest) {
		List<String> list = Lists.newArrayList();
		list.addAll(Lists.newArrayList(dest.getMeta().getPrimaryKeys()));
		list.addAll(Arrays.asList(NCoverHelper.GROUP_COLUMNS));
		return Iterables.toArray(list, String.class);
	}
}
