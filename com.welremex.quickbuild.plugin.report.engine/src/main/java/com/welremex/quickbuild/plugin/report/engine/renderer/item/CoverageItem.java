/*
 * Builds a coverage bar for a row. createComponent first evaluates the total and detected counts:
 * with a positive total the ratio is detected/total, otherwise the item's own value is used, and a
 * non-numeric result shows N/A. evaluateNumber reads each count as a column of the row's report or
 * as an expression. getCoverageColor maps the ratio to a level color.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.CoverageLevel;
import com.welremex.quickbuild.plugin.report.engine.web.ColorBarWithLabel;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

/**
 * Shows a coverage ratio as a colored bar labelled "xx.xx% (covered/total)". The covered and total
 * numbers are expressions over the row; without a total the ratio is the item's value, labelled
 * "xx.xx%". The color follows the coverage levels.
 */
public class CoverageItem extends RendererItem {

	private static final long serialVersionUID = 1L;

	@Alias(name="detected")
	private String detectedExpression;
	
	@Alias(name="total")
	private String totalExpression;

	public CoverageItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "COVERAGE";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		int total = getTotalNumber(context);
		int detected = getDetectedNumber(context);
		// Example: detected 37 and total 50 give 0.74. A total of 0, or no total expression, falls
		// back to getValue, so the division never runs with a zero divisor.
		Object value = total > 0 ? (double) detected / total : getValue(context);
		if (!(value instanceof Number))
			return new Label(id, "N/A");
		
		double coverage = ((Number) value).doubleValue();
		// The count suffix, e.g. " (37/50)", is added only when the ratio came from the counts.
		String label = DataTypes.PERCENT.asString(coverage, "0.00%") + (total > 0 ? " (" + detected + "/" + total + ")" : "");
		return new ColorBarWithLabel(id, coverage, getCoverageColor(coverage, context), label, 
				getTooltip(context), true);
	}

	public int getDetectedNumber(ItemContext context) {
		return evaluateNumber(detectedExpression, context);
	}

	public int getTotalNumber(ItemContext context) {
		return evaluateNumber(totalExpression, context);
	}

	private int evaluateNumber(String expression, ItemContext context) {
		if (expression == null)
			return 0;
		Object value;
		// A name that matches a column of the row's report is read straight from the row; any
		// other name, or a context without a row, is evaluated as an expression.
		if (context.getDataRow() != null && context.getDataRow().getReport().getMeta().hasColumn(expression))
			value = context.getDataRow().getValue(expression);
		else
			value = ReportHelper.evaluate(expression, buildExpressionContext(context));
		// A null or non-numeric result counts as 0, and intValue truncates decimals, e.g. 12.9
		// gives 12.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public String getCoverageColor(double coverage, ItemContext context) {
		return CoverageLevel.fromNumber(coverage).getColor();
	}

	public String getDetectedExpression() {
		return detectedExpression;
	}

	public void setDetectedExpression(String detectedExpression) {
		this.detectedExpression = detectedExpression;
	}

	public String getTotalExpression() {
		return totalExpression;
	}

	public void setTotalExpression(String totalExpression) {
		this.totalExpression = totalExpression;
	}

}
