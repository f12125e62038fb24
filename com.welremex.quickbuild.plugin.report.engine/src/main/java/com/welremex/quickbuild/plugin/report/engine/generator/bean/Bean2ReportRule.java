/*
 * Rule that copies one field of the current source bean into one column of the current destination
 * row. The rule's value expression is used as the field name, looked up on the bean's runtime
 * class. The bean and the row are read from the context, so the processor must set both before it
 * runs the rule. When no such field exists the row is left unchanged, and reflection errors are
 * rethrown unchecked.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.bean;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.lang.reflect.Field;

public class Bean2ReportRule extends AbstractRule {
	private static final long serialVersionUID = 1L;

	public Bean2ReportRule(ReportCategory category){
		super(category);
	}
	
	public Bean2ReportRule(ReportCategory category, String columnName, String property){
		super(category, columnName, property);
	}

	@Override
	protected void doExecute() {
		GeneratorContext context = getContext();
		DataRow row = context.getDestRow();
		Object bean = context.getSourceBean();
		Field field = BeanUtils.getField(bean.getClass(), this.getValueExpression());
		if(field == null){
			return;
		}else{
			try {
				boolean old = field.isAccessible();
				field.setAccessible(true);
				row.setValue(this.getColumnName(), field.get(bean));
				field.setAccessible(old);
			} catch (IllegalArgumentException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} catch (IllegalAccessException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
	}

	@Override
	public String getType() {
		return "BEAN_RULE";
	}

}
