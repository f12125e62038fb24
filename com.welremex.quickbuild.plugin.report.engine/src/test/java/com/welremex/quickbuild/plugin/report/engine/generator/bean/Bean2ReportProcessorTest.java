/*
 * Checks that a rule with no data type evaluates its value against the bean as "source":
 * "source.name.toUpperCase()" on an Item whose name is "a" puts "A" into the title column of the
 * first row.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.bean;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.util.Arrays;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class Bean2ReportProcessorTest {

	public static class Item {
		public String getName() {
			return "a";
		}
	}

	@Test
	public void untypedRuleReadsTheBean() throws Exception {
		// The class loads only once per JVM, so this is a no-op if another test has already loaded
		// it; the rule's expression is evaluated through that engine.
		Class.forName(ReportTests.class.getName());	// puts MVEL in place of the server's script engine
		Bean2ReportProcessor<Item> processor = new Bean2ReportProcessor<Item>(ReportCategory.NULL_CATEGORY);
		processor.fromXML(DocumentHelper.parseText("<processor id=\"items\"><rule column=\"title\" value=\"source.name.toUpperCase()\"/></processor>").getRootElement());
		ReportMetaData meta = new ReportMetaData();
		meta.addColumn(new DataColumn("title", DataTypes.STRING));
		DataReport report = new DataReport(meta);
		// The single Item becomes row 0 of the report.
		processor.convert(Arrays.asList(new Item()), report);
		assertEquals("A", report.getRow(0).getValue("title"));
	}
}
