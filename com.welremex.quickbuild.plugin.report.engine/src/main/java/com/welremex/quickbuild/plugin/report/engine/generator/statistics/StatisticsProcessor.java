/*
 * Combines each build's current values with the stored stats read from a resource and writes the
 * results into a single destination row. processResource reads the stats through a
 * ReportStatsReader, picks or creates row 0 of the destination report, and puts both the stats and
 * that row on the shared GeneratorContext before it runs the rules. createColumnRule builds one
 * expression per column from its name and data type. fromXML reads the executeOnlyDefined switch
 * on top of the settings handled by the parent.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.statistics;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.ReportStatsReader;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.List;

import org.dom4j.Element;

/**
 * Sum previous stats data and current data.
 */

public class StatisticsProcessor extends ExpressionProcessor {
	private static final long serialVersionUID = 1L;

	/**
	 * When true, only the rules returned by getRules() are executed. When false (the default),
	 * rules come from getRules called with the destination report's meta for both arguments.
	 */
	private boolean executeOnlyDefined = false;

	@Override
	protected ReportStatsReader createDefaultReader() {
		return new ReportStatsReader();
	}

	@Override
	protected AbstractRule createDefaultRule() {
		return new StatisticsRule(category);
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		GeneratorContext context = getContext();
		context.setResource(resource);
		
		ResourceReader reader = createReader();
		ReportStats statsData;
		try {
			statsData = (ReportStats) reader.read();
		} finally {
			// The reader is closed even when read throws.
			reader.close();
		}
		
		// if missing stats data, return
		if (statsData == null || statsData.isEmpty())
			return;
		
		DataReport destReport = context.getDestReport();
			
		DataRow row = null;
		// All stats collapse into row 0, which is created for the first resource and reused for
		// each later one.
		if (destReport.isEmpty()) {
			row = destReport.addRow();
			
		} else {
			row = destReport.getRow(0);
		}
				
		// buildId is written only when the destination report declares that column.
		if (destReport.getMeta().hasColumn("buildId")) {
			row.setValue("buildId", context.getCurrentBuild().getId());
		}
			
		context.setReportStats(statsData);
		context.setDestRow(row);
		
		List<AbstractRule> rules = null;
		
		if (executeOnlyDefined) {
			rules = getRules();
		} else {
			rules = getRules(destReport.getMeta(), destReport.getMeta());
		}
		for (AbstractRule rule : rules) {
			executeRule(rule);
		}
	}
	
	@Override
	protected AbstractRule createColumnRule(DataColumn column) {
		ExpressionRule rule = (ExpressionRule) createDefaultRule();
		String columnName = column.getColumnName();
		rule.setColumnName(columnName);
		String currentValue = "current." + columnName;
		String statsValue = "stats." + columnName; 
		if (column.getColumnName().equals("buildId")) {
			rule.setValueExpression("build.getId()");
		} else if (column.getDataType().isNumericType()) {
			// For numeric columns a missing stat keeps the current value, and otherwise the two
			// are added; current 3 with stats 5 gives 8, and current 3 with stats null gives 3.
			String expression = statsValue + " == null ? " + currentValue + " : " + currentValue + " + " + statsValue;
			rule.setValueExpression(expression);
		} else if (column.getDataType() instanceof BooleanType) {
			// Boolean columns stay true only if both the current and the stored values are true.
			// Columns of any other type take the stored value as it is.
			String expression = currentValue + " && " + statsValue;
			rule.setValueExpression(expression);
		} else {
			rule.setValueExpression(statsValue);
		}
		return rule;
	}

	@Override
	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);
		executeOnlyDefined = XMLHelper.getBoolean(element, "executeOnlyDefined", executeOnlyDefined);
	}

	@Override
	public String getType() {
		return "STATISTICS";
	}

}
