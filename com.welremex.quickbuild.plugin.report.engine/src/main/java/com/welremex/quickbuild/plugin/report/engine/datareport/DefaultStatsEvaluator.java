/*
 * Fills the single stats row by evaluating the script expression of each non-ignored stats column
 * once per source row. Each pass exposes the current source row as a map under "source" and the
 * stats object under "stats", then writes the result into the stats row. A later row's result
 * therefore replaces an earlier one for the same column.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultStatsEvaluator extends AbstractTypedXMLObject implements ReportStatsEvaluator {

	private static final long serialVersionUID = 1L;

	@Override
	public void evaluate(List<DataRow> source, ReportStats stats) {
		// A null or empty source leaves the stats row untouched.
		if (source == null || source.isEmpty()) {
			return;
		}
		DataRow dest = stats.getRow(0);
		ReportStatsMetaData meta = stats.getMeta();
		ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = new HashMap<String, Object>();
		for (DataRow row:source) {
			context.put("source", row.toMap());
			for (DataColumn c:meta.getColumns()) {
				StatsDataColumn column = (StatsDataColumn)c;
				if (!column.isIgnore()) {
					String expression = column.getValueExpression();
					
					// Put again before every evaluation so each expression sees the stats object
					// as returned at that moment.
					context.put("stats", stats.getStats());
					Object value = em.evaluate(expression, context);
					dest.setValue(c.getColumnName(), value);
				}
			}
		}
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}
	
	@Override
	public String getElementName() {
		return "evaluator";
	}
}
