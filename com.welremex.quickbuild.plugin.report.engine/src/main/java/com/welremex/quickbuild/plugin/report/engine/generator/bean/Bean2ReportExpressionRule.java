/*
 * Expression rule for bean conversion that adds the current source bean to the variables its
 * expressions can use. The variables come from the parent's prepareExpressionContext, and the bean
 * is added under the name source. The bean is read from the context that the processor fills for
 * each row, so each evaluation sees the bean of the row being built.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.bean;

import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.util.Map;

public class Bean2ReportExpressionRule extends ExpressionRule {
	private static final long serialVersionUID = 1L;

	public Bean2ReportExpressionRule(ReportCategory category){
		super(category);
	}
	
	public Bean2ReportExpressionRule(ReportCategory category, String targetSideProperty, String sourceSideProperty){
		super(category, targetSideProperty, sourceSideProperty);
	}

	@Override
	public String getType() {
		return "BEAN_EXPRESSION";
	}
	
	@Override
	protected Map<String, Object> prepareExpressionContext(){
		GeneratorContext context = getContext();
		Map<String, Object> ec = super.prepareExpressionContext();
		Object bean = context.getSourceBean();
		ec.put("source", bean);
		return ec;
	}


}
