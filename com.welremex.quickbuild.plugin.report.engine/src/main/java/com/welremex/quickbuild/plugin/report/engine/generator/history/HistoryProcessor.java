/*
 * Merges each row of a source report into the history report stored in the category database. Rows
 * are matched by the relation's parent columns, or by the destination's primary columns when the
 * two reports have no relation. For each source row it finds or appends a destination row, sets
 * both rows on the shared generator context, runs the comparison rules, and records new rows in
 * the key index. The merged report is written back by truncating the table and saving every row,
 * all in one read-write session that is closed in a finally block.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.history;

import com.google.common.collect.Sets;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.comparison.ComparisonProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportRelation;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistoryProcessor extends ComparisonProcessor {

	private static final long serialVersionUID = 1L;

	public HistoryProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	public String getType() {
		return "HISTORY";
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		GeneratorContext context = getContext();
		DataReport sourceReport = loadSourceReport(resource);
		if (sourceReport == null) {
			return;
		}
		DataReport destReport = context.getDestReport(); 

		ReportMetaData meta = destReport.getMeta();
		ReportCategory category = context.getReportCategory();
		ReportRelation relation = category.getRelation(destReport.getReportName(), sourceReport.getReportName());

		DataColumn[] compareColumns;
		if (relation != null) {
			compareColumns = relation.getParentColumns();
		} else {
			compareColumns = meta.getPrimaryColumns();
		}
		
		CategoryDb db = category.getCategoryDb(context.getWorkingDir());
		try {
			db.open(DbStore.Mode.READ_WRITE, "HistoryProcessor::processResource");
			// The stored history report replaces the in-context instance. The rules and meta still
			// come from the context report's meta taken above.
			destReport = db.loadReport(destReport.getReportName());
			List<AbstractRule> rules = getRules(meta, sourceReport.getMeta());
			// Maps each destination row's compare-column key string to its row position, so
			// matching is a lookup rather than a scan.
			Map<String, Integer> destIndex = destReport.getRowIndexMap(compareColumns);
			Set<String> keys = Sets.newHashSet();
			for (DataRow sourceRow : sourceReport.getRows()) {
				String key = sourceRow.getRowKeyString(compareColumns);
				Integer i = destIndex.get(key);
				DataRow destRow;
				if (i == null) {
					destRow = destReport.addRow();
				} else {
					destRow = destReport.getRow(i);
				}
				
				// The rules read both rows from the context, so they must be set before the rules
				// run.
				context.setSourceRow(sourceRow);	
				context.setDestRow(destRow);
				for (AbstractRule rule : rules) {
					executeRule(rule);
				}
				String rowKey = destRow.getRowKeyString();
				// The key is taken after the rules have run, because a new row's compare columns
				// are filled only by the rules. The new row is indexed at getRowsCount()-1, so a
				// later source row with the same key updates that row instead of adding a second
				// one.
				if (i == null) {
					destIndex.put(destRow.getRowKeyString(compareColumns), destReport.getRowsCount()-1);
				}
				keys.add(rowKey);						
			}
			// The table is emptied and the whole report is saved again, so the table ends up
			// holding exactly the merged rows.
			db.update("TRUNCATE TABLE " + destReport.getMeta().getReportName());
			db.saveReport(destReport);
		} finally {
			db.close();
		}
	}
}
