/*
 * Stores the reports of one category in a per-category database whose name is the category id.
 * createDb builds the schema from the category's init SQL, the loadReport and findRow methods turn
 * SqlBuilder queries into DataReport or DataRow objects through mappers, and persistRow and
 * saveReport write rows back, optionally merging with an existing row found by primary-key
 * columns. Read methods that check exists() return an empty report or null instead of failing when
 * the database has not been created. getLockDir places locks in the parent of the database
 * directory.
 */
package com.welremex.quickbuild.plugin.report.engine.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.DataReportMapper;
import com.welremex.quickbuild.plugin.report.engine.datastore.DataRowMapper;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CategoryDb extends DbStore {

	private final ReportCategory category;
	
	public CategoryDb(ReportCategory category, File dbDir) {
		super(dbDir);
		this.category = category;
	}

	@Override
	protected String getDbName() {
		return category.getId();
	}

	@Override
	protected void createDb() {
		String initSql = category.getInitSql();
		// The script is split on ";" with blanks dropped and trimmed, so "CREATE A; ;CREATE B;"
		// runs two statements; a script with none is rejected.
		Iterator<String> iter = Splitter.on(";").omitEmptyStrings()
				.trimResults().split(initSql).iterator();
		if (!iter.hasNext())
			throw new DatabaseException("No init sql script found for category "
					+ category);

		try {
			// This setting is issued before the schema statements so it applies to the tables they
			// create.
			update("SET COMPRESS_LOB DEFLATE");
			while (iter.hasNext()) {
				update(iter.next());
			}
		} catch (Exception e) {
			// A partly built database is deleted so a later attempt starts from scratch instead of
			// seeing an incomplete schema.
			FileUtils.deleteFile(getDbFile());
			throw new DatabaseException("Creating database " + this
					+ " failed!", e);
		}
	}

	public DataReport loadReport(SqlBuilder query) {
		// The report definition is taken from the first table named in the query.
		String reportName = query.getTables().get(0);

		DataReport report = category.createReport(reportName);

		return loadReport(query, report);
	}

	public DataReport loadReport(SqlBuilder query, DataReport report) {
		// A missing database yields the given report unchanged rather than an error.
		if (!exists())
			return report;

		return query(query, new DataReportMapper(report));
	}

	public DataReport loadReport(String reportName, Filter... filters) {
		DataReport report = category.createReport(reportName);
		if (!exists())
			return report;

		SqlBuilder sb = SqlBuilder.query().select("*").from(reportName)
				.where(filters);

		return query(sb, new DataReportMapper(report));
	}
	
	public DataReport loadReport(String reportName, String where) {
		return loadReport(reportName, Restrictions.directSql(where));
	}
	
	public DataRow findRow(String reportName, Filter... filters) {
		return findRow(reportName, null, filters);
	}
	
	public DataRow findRow(String reportName, String[] selectColumns, Filter... filters) {
		// The report and row are built before the existence check, which then returns null rather
		// than an empty row.
		DataReport report = category.createReport(reportName);
		DataRow dataRow = new DataRow(report);

		if (!exists())
			return null;

		SqlBuilder builder = SqlBuilder.query();
		// Null or empty column arrays both mean select every column.
		if (selectColumns != null && selectColumns.length != 0) {
			builder.select(selectColumns);
		} else {
			builder.select("*");
		}
		builder.from(reportName).where(filters);

		return query(builder, new DataRowMapper(dataRow));

	}
	
	public DataRow findRow(Long id, String reportName) {
		DataReport report = category.createReport(reportName);
		DataRow dataRow = new DataRow(report);
		
		// Unlike the other finders this one queries without checking exists().
		SqlBuilder sb = SqlBuilder.query().select("*").from(reportName)	.where(Restrictions.idEq(id));
		return query(sb, new DataRowMapper(dataRow));
	}
	
	/**
	 * Looks up the stored row that matches the example on all primary columns, each value
	 * converted with the column's asDbObject so it compares like stored data.
	 */
	public DataRow findRow(DataRow example) {
		DataRow row = new DataRow(example.getReport());

		ReportMetaData meta = example.getReport().getMeta();

		SqlBuilder sb = SqlBuilder.query().select("*")
				.from(meta.getReportName());

		List<Filter> filters = Lists.newArrayList();
		for (DataColumn each : meta.getPrimaryColumns()) {
			String columnName = each.getColumnName();
			filters.add(Restrictions.eq(columnName, each.getDataType()
					.asDbObject(example.getValue(columnName))));
		}

		sb.where(Iterables.toArray(filters, Filter.class));

		return query(sb, new DataRowMapper(row));
	}

	private void insertRow(DataRow row) {
		SqlBuilder sb = SqlBuilder.insert(row.getReport().getReportName());

		DataColumn[] cols = row.getReport().getMeta().getColumns();

		// Only updatable columns are written; names and values are filled in the same order so the
		// two arrays line up by index.
		List<Object> values = Lists.newArrayList();
		List<String> names = Lists.newArrayList();
		for (int i = 0; i < cols.length; i++) {
			DataType dataType = cols[i].getDataType();
			if (cols[i].isUpdatable()) {
				values.add(dataType.asDbObject(row.getNullableValue(cols[i]
						.getColumnName())));
				names.add(cols[i].getColumnName());
			}
		}

		sb.values(Iterables.toArray(names, String.class),
				Iterables.toArray(values, Object.class));

		update(sb);
	}

	private void updateRow(DataRow row) {
		SqlBuilder sb = SqlBuilder.update(row.getReport().getReportName());

		Long id = row.getId();
		// Updates are addressed by id alone, so a row without one cannot be updated.
		if (id == null)
			throw new DatabaseException("ID should be specifed when updating row.");

		DataColumn[] cols = row.getReport().getMeta().getColumns();

		List<Object> values = Lists.newArrayList();
		List<String> names = Lists.newArrayList();
		for (int i = 0; i < cols.length; i++) {
			DataType dataType = cols[i].getDataType();
			if (cols[i].isUpdatable()) {
				values.add(dataType.asDbObject(row.getNullableValue(cols[i]
						.getColumnName())));
				names.add(cols[i].getColumnName());
			}
		}

		sb.values(Iterables.toArray(names, String.class),
				Iterables.toArray(values, Object.class));

		sb.where(Restrictions.idEq(id));

		update(sb);
	}

	static Map<String, Object> rowToMap(DataRow row) {
		// A LinkedHashMap keeps the entries in the report's column order.
		Map<String, Object> map = new LinkedHashMap<String, Object>();

		for (DataColumn each : row.getReport().getMeta().getColumns()) {
			map.put(each.getColumnName(), row.getValue(each.getColumnName()));
		}

		return map;
	}

	public DataRow persistRow(DataRow row) {
		return persistRow(row, null);
	}

	public DataRow persistRow(DataRow row, MergeFunction<DataRow> rowMerger) {
		// Without a merger every row is inserted, even if an equal row already exists.
		if (rowMerger == null) {
			insertRow(row);
		} else {
			DataRow found = findRow(row);
			if (found == null) {
				insertRow(row);
			} else {
				// The incoming row takes the stored id so a merger that returns it updates the
				// existing record rather than creating one.
				row.setId(found.getId());
				DataRow merged = rowMerger.process(found, row);
				// The comparison is by identity: if the merger hands back the stored row itself,
				// nothing is written.
				if (merged != found) {
					updateRow(merged);
				}
				row = merged;
			}
		}

		return row;
	}

	public void saveReport(DataReport report) {
		saveReport(report, null);
	}

	public void saveReport(DataReport report, MergeFunction<DataRow> rowMerger) {
		try {
			// Rows are persisted one by one, so rows saved before a failure stay saved when the
			// wrapped exception is thrown.
			for (DataRow each : report.getRows()) {
				persistRow(each, rowMerger);
			}
		} catch (Exception e) {
			throw new DatabaseException("Saving report '" + category.getName()
					+ ":" + report.getReportName() + "' failed!", e);
		}
	}

	public void optimize() {
		try {
			// Statistics are refreshed through this statement; any failure is wrapped with the
			// database directory in the message.
			update("ANALYZE SAMPLE_SIZE 0");
		} catch (Exception e) {
			throw new DatabaseException("Optimize database " + getDbDir()
					+ " failed! ", e);
		}
	}

	@Override
	protected File getLockDir() {
		File dbDir = getDbDir();
		File categoryDir = dbDir.getParentFile();
		// A database directory with no parent makes checkNotNull throw a NullPointerException
		// carrying this message.
		Preconditions.checkNotNull(categoryDir, "It seems directory: " + dbDir
				+ " is not a valid category database directory.");
		return categoryDir;
	}

	public ReportCategory getCategory() {
		return category;
	}

}
