/*
 * Configures the generator for this category to run at the build stage and to hand each input
 * resource to an EMMAProcessor.
 */
package com.welremex.quickbuild.plugin.report.emma;

import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.DefaultGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class EMMAGenerator extends DefaultGenerator {

	private static final long serialVersionUID = 1L;

	public EMMAGenerator(ReportCategory category) {
		super(category);
		setStage(GeneratorStage.BUILD);
	}
	
	@Override
	public AbstractProcessor createDefaultProcessor() {
		// The processor gets the same category that was passed to the constructor.
		return new EMMAProcessor(category);
	}

}
