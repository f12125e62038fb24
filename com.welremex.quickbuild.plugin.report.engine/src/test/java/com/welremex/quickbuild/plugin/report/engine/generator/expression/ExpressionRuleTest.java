/*
 * Checks that an ExpressionRule for column "name" with a null expression leaves the destination
 * row's value "a" untouched when the generator context has a destination row but no source row.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.expression;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import org.junit.Test;

public class ExpressionRuleTest {

	@Test
	public void copyRuleKeepsTheValueOfADestRowWithoutSourceRow() {
		ReportMetaData meta = new ReportMetaData();
		meta.addColumn(new DataColumn("name", DataTypes.STRING));
		DataRow row = new DataReport(meta).addRow();
		row.setValue("name", "a");
		GeneratorContext context = GeneratorContext.getContext();
		try {
			// Only the destination row is set; the source row stays unset, which is the case under
			// test.
			context.setDestRow(row);
			new ExpressionRule(ReportCategory.NULL_CATEGORY, "name", null).execute();
			assertEquals("a", row.getValue("name"));
		} finally {
			// Clears the shared context so this row does not reach later tests.
			GeneratorContext.setContext(null);
		}
	}
}
