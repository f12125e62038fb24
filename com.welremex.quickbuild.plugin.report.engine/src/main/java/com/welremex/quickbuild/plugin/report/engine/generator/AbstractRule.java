/*
 * Rule base that binds one target column to a value expression. prepareExpressionContext builds
 * the variable map an expression is evaluated against from the current GeneratorContext, and
 * hasColumn lets a processor find the rule responsible for a column.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractRule extends GenerateAction {

	private static final long serialVersionUID = 1L;

	@Alias(name = "column")
	private String columnName;

	@Alias(name = "value")
	private String valueExpression;

	public AbstractRule(ReportCategory category) {
		super(category);
	}

	public AbstractRule(ReportCategory category,
			String columnName, String valueExpression) {
		super(category);
		this.columnName = columnName;
		this.valueExpression = valueExpression;
	}

	/**
	 * The keys source and current are always present and map to null when there is no source or
	 * destination row, while PARAMS and node are added only when set. For example, with no current
	 * element the map has no node key at all, but source is a key with a null value.
	 */
	protected Map<String, Object> prepareExpressionContext() {
		GeneratorContext context = getContext();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("WORKSPACE_DIR", context.getWorkspaceDir());
		map.put("utils", ReportUtils.getInstance());
		map.put("build", context.getCurrentBuild());
		if (context.getParams() != null)
			map.put("PARAMS", context.getParams());
		if (context.getCurrentElement() != null)
			map.put("node", context.getCurrentElement());
		if (context.getSourceRow() != null)
			map.put("source", context.getSourceRow().toMap());
		else
			map.put("source", null);
		if (context.getDestRow() != null)
			map.put("current", context.getDestRow().toMap());
		else
			map.put("current", null);
		return map;
	}

	protected boolean hasColumn(String columnName) {
		// Matching ignores case, so a rule for column Name also answers for NAME; overriding
		// forColumns lets a rule claim several columns.
		for (String each : forColumns()) {
			if (each.equalsIgnoreCase(columnName))
				return true;
		}
		return false;
	}

	protected String[] forColumns() {
		return new String[] { columnName };
	}

	public String getElementName() {
		return "rule";
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getValueExpression() {
		return valueExpression;
	}

	public void setValueExpression(String valueExpression) {
		this.valueExpression = valueExpression;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Type: " + getType());
		if (!StringUtils.isEmpty(columnName))
			sb.append(", Column: " + columnName);
		return sb.toString();
	}
}
