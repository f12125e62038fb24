/*
 * Describes the columns of a stats report derived from a parent report's metadata; each column
 * holds an expression that updates a running value from a source row. fromReportMeta builds the
 * default set: a TOTALS row counter, a summing column for each numeric column, and per-value
 * counters for boolean and enum columns. ReportStats.getStats depends on the _TRUE/_FALSE and
 * _value naming built here.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.google.common.base.Objects;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;

public class ReportStatsMetaData extends ReportMetaData {

	private static final long serialVersionUID = 1L;
	/**
	 * Metadata of the report being summarized; ReportStats.getStats walks its columns to regroup
	 * the counters.
	 */
	private ReportMetaData parent;

	public ReportStatsMetaData() {
	}

	public static String getFileSuffix() {
		return ".sml";
	}

	@Override
	public String getOutputName() {
		return getReportName() + getFileSuffix();
	}

	public ReportStatsMetaData(ReportMetaData meta) {
		this(meta, false);
	}

	/**
	 * When withDefault is false, only the name and group are copied and no columns are added.
	 */
	public ReportStatsMetaData(ReportMetaData meta, boolean withDefault) {
		parent = meta;
		if (withDefault) {
			fromReportMeta(meta);
		} else {
			setReportName(meta.getReportName());
			setGroup(meta.getGroup());
		}
	}

	@Override
	public StatsDataColumn createDefaultColumn() {
		return new StatsDataColumn();
	}

	protected ReportStatsMetaData fromReportMeta(ReportMetaData meta) {
		parent = meta;
		setReportName(meta.getReportName());
		setGroup(meta.getGroup());

		// In expressions, stats is the current totals and source is the incoming row; TOTALS grows
		// by one per row.
		StatsDataColumn column = new StatsDataColumn("TOTALS", DataTypes.LONG, "stats.TOTALS + 1");
		addColumn(column);

		for (DataColumn c : meta.getColumns()) {
			// Id-typed columns, and any column named buildId in any letter case, get no stats
			// column.
			if (c.getDataType().isIdType()) {
				continue;
			}

			if (c.getColumnName().equalsIgnoreCase("buildId")) {
				continue;
			}

			if (c.getDataType().isNumericType()) {
				column = createDefaultColumn();
				column.setColumnName(c.getColumnName());
				column.setDataType(c.getDataType());
				// A numeric column keeps its name and type and sums its values; duration becomes
				// stats.duration + source.duration.
				column.setValueExpression("stats." + c.getColumnName() + " + source." + c.getColumnName());
				addColumn(column);
			} else if (c.getDataType() instanceof BooleanType) {
				column = createDefaultColumn();
				String columnName = c.getColumnName() + "_TRUE";
				column.setColumnName(columnName);
				column.setDataType(DataTypes.INTEGER);
				// Each boolean gets two integer counters; for column passed, passed_TRUE rises on
				// true rows and passed_FALSE on false ones.
				column.setValueExpression("source." + c.getColumnName() + " ? stats." + columnName + " + 1 : stats." + columnName);
				addColumn(column);

				column = createDefaultColumn();
				columnName = c.getColumnName() + "_FALSE";
				column.setColumnName(columnName);
				column.setDataType(DataTypes.INTEGER);
				column.setValueExpression("source." + c.getColumnName() + " ? stats." + columnName + " : stats." + columnName + " + 1");
				addColumn(column);
			} else if (c.getDataType() instanceof EnumType) {
				EnumType enumType = (EnumType) c.getDataType();
				for (String e : enumType.getValues()) {
					String columnName = c.getColumnName() + "_" + e;
					column = createDefaultColumn();
					column.setColumnName(columnName);
					column.setDataType(DataTypes.INTEGER);
					StringBuilder sb = new StringBuilder();
					// Each enum value gets a counter; for column status with value OK the
					// expression is source.status == "OK" ? stats.status_OK + 1 : stats.status_OK.
					// Columns of other types get no stats column.
					sb.append("source.").append(c.getColumnName()).append(" == \"").append(e).append("\"").append(" ? stats.").append(columnName).append(" + 1 : stats.").append(columnName);
					column.setValueExpression(sb.toString());
					addColumn(column);
				}
			}
		}

		return this;
	}

	public ReportMetaData getParent() {
		return parent;
	}

	public void setParent(ReportMetaData parent) {
		this.parent = parent;
	}

	@Override
	public String getElementName() {
		return "stats";
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if ((other == null) || !(other instanceof ReportStatsMetaData)) {
			return false;
		}
		ReportStatsMetaData rhs = (ReportStatsMetaData) other;
		// Equality compares the name, the group and only the count of data columns, not the
		// columns themselves; hashCode uses the same three values.
		return Objects.equal(getReportName(), rhs.getReportName()) && Objects.equal(getGroup(), rhs.getGroup()) && Objects.equal(getDataColumns().size(), rhs.getDataColumns().size());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getReportName(), getGroup(), getDataColumns().size());
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

}
