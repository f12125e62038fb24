/*
 * Merges the rows of a loaded source report into the context's destination report, pairs each
 * source row with a destination row, and runs the rules on each pair. Rows pair by key columns
 * through a key-to-index map (a relation's parent columns, else the destination's primary
 * columns), or by the match expression when one is set. A source row with no match gets a new
 * destination row.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.comparison;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportRelation;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 将源报告的行与目标报告的行进行匹配，并对匹配的行执行规则
 *
 */
public class ComparisonProcessor extends ExpressionProcessor {
	private static final long serialVersionUID = 1L;
	/**
	 * Expression passed to destReport.findRow for each source row; when it is empty, rows pair by
	 * key columns instead.
	 */
	@Alias(name="match-expression")
	private String rowMatchExpression;

	public ComparisonProcessor(ReportCategory category) {
		super(category);
	}
	
	@Override
	protected void processResource(GeneratorResource resource) {
		GeneratorContext context = getContext();
		DataReport sourceReport = loadSourceReport(resource);
		// With no source report there is nothing to merge, and the destination report stays
		// unchanged.
		if(sourceReport == null) {
			return;
		}
		DataReport destReport = context.getDestReport();
		
		DataColumn[] compareColumns = null;
		ReportMetaData meta = destReport.getMeta();

		// Key columns are only chosen when no match expression is set; otherwise compareColumns
		// stays null.
		if (StringUtils.isEmpty(rowMatchExpression)) { 
			ReportCategory category = context.getReportCategory();
			ReportRelation relation = category.getRelation(
					destReport.getReportName(), sourceReport.getReportName());
			if (relation != null) {
				compareColumns = relation.getParentColumns();
			} else {
				compareColumns = meta.getPrimaryColumns();
			}
		}
		
		
		List<AbstractRule> rules = getRules(meta, sourceReport.getMeta());
		// The map is built once, before the loop, and updated after each source row so that later
		// rows see earlier matches and additions.
		Map<String, Integer> map = destReport.getRowIndexMap(compareColumns);
		for (DataRow sourceRow : sourceReport.getRows()) {
			DataRow destRow = null;
			String rowKey = sourceRow.getRowKeyString(compareColumns);
			if (StringUtils.isEmpty(rowMatchExpression)) {
				Integer index = map.get(rowKey);

				if (index != null) {
					destRow = destReport.getRow(index);
				}
			} else {
				destRow = destReport.findRow(sourceRow, rowMatchExpression);
			}
			// An unmatched source row gets a new destination row. After the rules run, its key
			// maps to this row's id minus one, so a later source row with the same key reuses the
			// row instead of adding another.
			if (destRow == null) {
				destRow = destReport.addRow();
			}
			// The rules reach the pair through the shared context, so both rows must be set before
			// any rule runs.
			context.setSourceRow(sourceRow);
			context.setDestRow(destRow);
			for (AbstractRule rule : rules) {
				executeRule(rule);
			}
			// The newly created row records the index at the end
			map.put(rowKey, destRow.getId().intValue() - 1);
		}
	}

	public String getRowMatchExpression() {
		return rowMatchExpression;
	}

	public void setRowMatchExpression(String rowMatchExpression) {
		this.rowMatchExpression = rowMatchExpression;
	}
	
	@Override
	public String getType() {
		return "COMPARISON";
	}

}
