/*
 * Produces a statistics report by loading the report stored in the context's source directory
 * under the generator's destination report name. That report is then set as the context's
 * destination report, and no default processor is created. If the source directory does not exist,
 * the destination report is left as it was. Rows are merged with AlwaysNewValue, and the stage is
 * forced to STATISTICS after every XML load.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.statistics;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.AlwaysNewValue;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.DefaultGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.dom4j.Element;

/**
 * The generator that loads the report of the source directory and uses it as
 * the destination report.
 * 
 *
 */
public class StatisticsGenerator extends DefaultGenerator {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Construct a generator instance.
	 */
	public StatisticsGenerator(ReportCategory category) {
		super(category);
	}

	@Override
	public AbstractProcessor createDefaultProcessor() {
		return null;
	}

	@Override
	protected void doExecute() {
		File buildDir = GeneratorContext.getContext().getSourceDir();
		// Nothing is loaded or replaced when the source directory is missing.
		if (!buildDir.exists()) {
			return;
		}
		DataReport destReport = loadSourceReport();
		GeneratorContext.getContext().setDestReport(destReport);
	}

    protected DataReport loadSourceReport() {
        final File buildDir = GeneratorContext.getContext().getSourceDir();
        return getCategory().loadReport(buildDir, getDestReportName());
    }

	@Override
	protected MergeFunction<DataRow> getMergeFunction() {
		return new AlwaysNewValue<DataRow>();
	}

	@Override
	public String getType() {
		return "STATISTICS";
	}
	
	/**
	 * The stage is set after super.fromXML, so any stage read from the element is overridden.
	 */
	@Override
    public void fromXML(Element element) {
		super.fromXML(element);
		setStage(GeneratorStage.STATISTICS);
	}
}
