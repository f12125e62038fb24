/*
 * Turns a list of Java objects into rows of a data report. convert stores the destination report
 * in the thread's context and wraps the list as a passthrough resource. It then runs
 * processResource and clears the thread's context in every case. processResource adds one row per
 * object and fills each non-calculated column from the object's field of the same name by
 * reflection. It then records the row and the object in the context and runs every rule, so rules
 * can read or overwrite the row's values.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.bean;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.PassthroughReader;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.lang.reflect.Field;
import java.util.List;

public class Bean2ReportProcessor<T> extends AbstractProcessor {
	private static final long serialVersionUID = 1L;

	public Bean2ReportProcessor(ReportCategory category) {
		super(category);
	}
	
	@Override
	protected ResourceReader<T> createDefaultReader(){
		return new PassthroughReader<T>();
	}
	
	@Override
	protected AbstractRule createDefaultRule(){
		return new Bean2ReportExpressionRule(category);
	}
	
	public void convert(List<T> beans, DataReport destReport) throws Exception{
		try {
			GeneratorContext context = GeneratorContext.getContext();
			context.setDestReport(destReport);
			GeneratorResource resource = new GeneratorResource();
			resource.setPassthroughObject(beans);
			processResource(resource);
		}finally{
			// Runs even when processing throws, so values from this conversion don't stay in the
			// thread's context. Any context the caller had set on this thread is dropped as well.
			GeneratorContext.setContext(null);
		}
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		GeneratorContext context = getContext();
		
		@SuppressWarnings("unchecked")
		List<T> beans = (List<T>) resource.getPassthroughObject();
		// A null or empty list adds no rows and runs no rules.
		if(beans == null || beans.size() == 0){
			return;
		}
		
		DataReport report = context.getDestReport();
		DataColumn[] columns = getNonCalcColumns(report.getMeta());
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>) beans.get(0).getClass();
		for(T obj : beans){
			DataRow row = report.addRow();
			for(DataColumn column : columns){
				Field field = BeanUtils.getField(clazz, column.getColumnName());
				// Columns with no field of the same name are left unset here, and rules may still
				// fill them.
				if(field == null){
					continue;
				}else{
					boolean old = field.isAccessible();
					try {
						field.setAccessible(true);
						row.setValue(column.getColumnName(), field.get(obj));
						field.setAccessible(old);
					} catch (IllegalArgumentException e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					} catch (IllegalAccessException e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				}
			}
			
			// Set after the reflected values are copied and before the rules run, so each rule
			// sees the current row already filled and the object it came from.
			context.setDestRow(row);
			context.setSourceBean(obj);
			for(AbstractRule rule : getRules()){
				executeRule(rule);
			}
		}
	}

	@Override
	public String getType() {
		return "BEAN_PROCESSOR";
	}

}
