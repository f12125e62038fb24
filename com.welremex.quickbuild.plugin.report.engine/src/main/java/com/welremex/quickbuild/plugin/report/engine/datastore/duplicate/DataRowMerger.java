package com.welremex.quickbuild.plugin.report.engine.datastore.duplicate;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import java.util.Collection;

/**
 * 
 * Id type and primary columns are left alone. For the other columns, numeric
 * values are added together, collections are appended together, booleans are
 * combined with a logical and, and any other type keeps the current value.
 * 
 */
public class DataRowMerger implements MergeFunction<DataRow> {

	/**
	 * Merges into newRow and returns it; currentRow is only read. Columns come from newRow's
	 * metadata, and one missing from currentRow's report keeps newRow's own value.
	 */
	public DataRow process(DataRow currentRow, DataRow newRow) {
		ReportMetaData meta = newRow.getReport().getMeta();
		DataColumn[] columns = meta.getColumns();
		ReportMetaData sourceMeta = currentRow.getReport().getMeta();
		for (DataColumn each : columns) {
			// Id-type and primary columns are never merged and keep newRow's value.
			if (each.getDataType().isIdType() || each.isPrimary())
				continue;
			// NOTE: columns in the same row object may be different,
			// some randomly generated columns may exists in one row object,
			// but not in another.
			if (sourceMeta.hasColumn(each.getColumnName())) {
				DataType dataType = each.getDataType();
				Object value1 = currentRow.getValue(each.getColumnName());
				Object value2 = newRow.getValue(each.getColumnName());
				Object value;
				// Numbers are summed, so both rows need a non-null value here; see MathAdd.
				if (dataType.isNumericType()) {
					value = new MathAdd().process((Number) value1, (Number) value2);
				} else if (dataType.isCollectionType()) {
					value = new CollectionAppend().process((Collection) value1, (Collection) value2);
				} else if (dataType instanceof BooleanType) {
					value = new LogicalAnd().process((Boolean) value1, (Boolean) value2);
				} else {
					// Any other type takes currentRow's value over newRow's.
					value = value1;
				}
				newRow.setValue(each.getColumnName(), value);
			}

		}
		return newRow;
	}

}
