/*
 * Holds one column filter, configured by column name, operator and value text and stored under the
 * alias names column, op, value and needEvaluate. It turns that configuration into a
 * DefaultSimpleExpression for a given item context. The operator defaults to ==.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ItemContext;

public class SimpleFilter extends AbstractTypedXMLObject {

	private static final long serialVersionUID = 1L;

	@Alias(name = "column")
	private String columnName;
	
	@Alias(name = "op")
	private String op = "==";
	
	@Alias(name = "value")
	private String valueExpression;

	@Alias(name = "needEvaluate")
	private boolean needEvaluate;

	public SimpleFilter() {
	}
	
	/**
	 * needEvaluate stays false here, so this constructor yields a literal value.
	 */
	public SimpleFilter(String columnName, String valueExpression) {
		this.columnName = columnName;
		this.valueExpression = valueExpression;
	}

	public FilterExpression toFilterExpression(ItemContext context) {
		// When needEvaluate is set, the value text is evaluated against the item's expression
		// context and the result becomes the value. Otherwise the text itself is the value, so the
		// value can differ between items only in the evaluated case.
		if (needEvaluate) {
			Object value = ReportHelper.evaluate(valueExpression, context.getExpressionContext());
			return new DefaultSimpleExpression(columnName, value, op);
		} else {
			return new DefaultSimpleExpression(columnName, valueExpression, op);
		}
	}
	
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getValueExpression() {
		return valueExpression;
	}

	public void setValueExpression(String valueExpression) {
		this.valueExpression = valueExpression;
	}

	public boolean isNeedEvaluate() {
		return needEvaluate;
	}

	public void setNeedEvaluate(boolean needEvaluate) {
		this.needEvaluate = needEvaluate;
	}

	@Override
	public String getElementName() {
		return "filter";
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}
}
