/*
 * Runs Cobertura report generation in the build stage under the report name Cobertura. Each input
 * is handed to a CoberturaProcessor created for the category. No destination report object is
 * built or saved here, because the processor saves its own package, class and method reports.
 */
package com.welremex.quickbuild.plugin.report.cobertura;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.DefaultGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class CoberturaGenerator extends DefaultGenerator {

	private static final long serialVersionUID = 1L;

	public CoberturaGenerator(ReportCategory category) {
		super(category);
		setStage(GeneratorStage.BUILD);
		setDestReportName("Cobertura");
	}

	@Override 
	protected DataReport createDestReport() {
		return null;
	}
	
	@Override
	public void afterExecute() {
		// Calls the local stats step before the superclass finishes execution.
		saveStatsReport();
		super.afterExecute();
	}
	
	private void saveStatsReport() {
	}

	@Override
	protected void saveDestReport() {
	}

	@Override
	public AbstractProcessor createDefaultProcessor() {
		// Each call returns a new processor bound to the generator's category.
		return new CoberturaProcessor(category);
	}	
}
