package com.welremex.quickbuild.plugin.report.engine.generator.history;

import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.DefaultGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

/**
 * The generator that merges the rows of the source report into the history report
 * in the statistics stage.
 * 
 *
 */
public class HistoryGenerator extends DefaultGenerator {

	private static final long serialVersionUID = 1L;

	/**
	 * Construct a generator instance.
	 * 
	 */
	public HistoryGenerator(ReportCategory category) {
		super(category);
		// The stage is fixed at construction, so every history generator runs in the statistics
		// stage without callers setting it.
		setStage(GeneratorStage.STATISTICS);
	}

	@Override
	public String getType() {
		return "HISTORY";
	}

	@Override
	public AbstractProcessor createDefaultProcessor() {
		// HistoryProcessor writes the merged report to the category db itself, which is why
		// saveDestReport below is left empty.
		return new HistoryProcessor(category);
	}
	
	@Override
	public void saveDestReport() {
		// The history processor saves the dest report to the category db itself.
	}
}
