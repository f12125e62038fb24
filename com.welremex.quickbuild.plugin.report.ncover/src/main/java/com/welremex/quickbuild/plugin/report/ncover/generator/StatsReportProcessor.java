/*
 * Builds the single-row stats report for the current build. The row holds the build id, the counts
 * of methods, classes and namespaces, and the group columns read from the namespaces table. The
 * report must be empty on entry.
 */
package com.welremex.quickbuild.plugin.report.ncover.generator;

import com.google.common.base.Preconditions;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.generator.group.GroupProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.ncover.NCoverHelper;

import java.io.File;
import java.util.Map;

public class StatsReportProcessor extends GroupProcessor {

	private static final long serialVersionUID = 1L;

	public StatsReportProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected void doExecute() {
		File dbDir = getContext().getWorkingDir();
		ReportCategory category = getCategory();

		CategoryDb db = category.getCategoryDb(dbDir);
		DataReport report = getContext().getDestReport();

		// An IllegalStateException is thrown unless the report starts empty, which keeps the stats
		// report at exactly one row.
		Preconditions.checkState(report.isEmpty());

		// The row is added before the database opens, so a failed query leaves a partly filled row
		// in the report.
		DataRow row = report.addRow();

		try {
			// Read-only access is enough, because this method writes nothing to the database.
			db.open(DbStore.Mode.READ_ONLY, "StatsReportProcessor::doExecute");
			int methods = db.queryForInt("SELECT COUNT(*) FROM methods");
			int classes = db.queryForInt("SELECT COUNT(*) FROM classes");
			int namespaces = db.queryForInt("SELECT COUNT(*) FROM namespaces");
			row.setValue("buildId", Context.getBuild().getId());
			row.setValue("namespaces", namespaces);
			row.setValue("classes", classes);
			row.setValue("methods", methods);

			// A single map is read and copied into the row as is; unlike the other processors, no
			// coverage percentages are computed here.
			SqlBuilder query = SqlBuilder.query()
					.select(NCoverHelper.GROUP_COLUMNS)
					.from("namespaces");
			Map<String, Object> map = db.queryForMap(query);
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				row.setValue(entry.getKey(), entry.getValue());
			}

		} finally {
			db.close();
		}
	}

}
