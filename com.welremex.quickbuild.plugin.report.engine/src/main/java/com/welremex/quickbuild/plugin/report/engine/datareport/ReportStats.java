/*
 * Holds a one-row summary report whose columns come from ReportStatsMetaData, and exposes that row
 * either as single values or as a nested map. getStats reads the counter columns built for the
 * parent report's boolean and enum columns and groups them under each source column's name.
 * getValue falls back to a column type's default while no row exists.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.exception.ColumnNotFoundException;

import java.util.HashMap;
import java.util.Map;

public class ReportStats extends DataReport {
	private static final long serialVersionUID = 1L;

	public ReportStats(ReportStatsMetaData meta) {
		super(meta);
	}

	@Override
	public String getOutputName() {
		return getReportName() + ReportStatsMetaData.getFileSuffix();
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

	/**
	 * Builds a map from row 0 and replaces each boolean or enum column of the parent meta with a
	 * sub-map of its counters. For example, a boolean column passed becomes {TRUE: passed_TRUE,
	 * FALSE: passed_FALSE} under the key passed.
	 */
	public Map<String, Object> getStats() {
		// An empty report gets a row added first, so getRow(0) has something to read; this call
		// changes the report.
		if (getRowsCount() == 0) {
			addRow();
		}

		DataRow row = getRow(0);
		ReportMetaData meta = getMeta().getParent();
		Map<String, Object> map = row.toMap();

		for (DataColumn column : meta.getColumns()) {
			// If a lookup throws ColumnNotFoundException, that column gets no sub-map and keeps
			// its entry from row.toMap.
			try {
				if (column.getDataType() instanceof BooleanType) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("TRUE", row.getValue(column.getColumnName() + "_TRUE"));
					m.put("FALSE", row.getValue(column.getColumnName() + "_FALSE"));
					map.put(column.getColumnName(), m);
				} else if (column.getDataType() instanceof EnumType) {
					EnumType eType = (EnumType) column.getDataType();
					String[] names = eType.getValues();
					Map<String, Object> m = new HashMap<String, Object>();
					for (String name : names) {
						m.put(name, row.getValue(column.getColumnName() + "_" + name));
					}
					map.put(column.getColumnName(), m);
				}
			} catch (ColumnNotFoundException e) {
			}
		}

		return map;
	}

	/**
	 * When there are no rows, this returns the column type's default and, unlike getStats, adds no
	 * row.
	 */
	public Object getValue(int index) {
		if (getRowsCount() == 0) {
			return getMeta().getColumn(index).getDataType().getDefaultValue();
		}
		return getRow(0).getValue(index);
	}

	public Object getValue(String columnName) {
		if (getRowsCount() == 0) {
			return getMeta().getColumn(columnName).getDataType().getDefaultValue();
		}
		return getRow(0).getValue(columnName);
	}

	@Override
	public ReportStatsMetaData getMeta() {
		return (ReportStatsMetaData) super.getMeta();
	}
}
