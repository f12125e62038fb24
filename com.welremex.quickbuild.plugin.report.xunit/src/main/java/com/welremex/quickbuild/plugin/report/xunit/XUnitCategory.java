/*
 * Defines a report category for xUnit-style test results. Its constructor wires everything up in a
 * fixed order: it sets the id derived from the name, loads metadata from the XUnitCategory class
 * resource, places a build-stage test generator first, registers the shared set of test renderers,
 * and finally calls the onInitialize hook. Subclasses supply the category name and the processor
 * that parses their own test output.
 */
package com.welremex.quickbuild.plugin.report.xunit;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.DefaultGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.xunit.aggregator.XUnitAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.xunit.aggregator.XUnitAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.xunit.generator.TestDiffProcessor;
import com.welremex.quickbuild.plugin.report.xunit.generator.TestDuplicateProcessor;
import com.welremex.quickbuild.plugin.report.xunit.renderer.BySuiteRenderer;
import com.welremex.quickbuild.plugin.report.xunit.renderer.ByTestRenderer;
import com.welremex.quickbuild.plugin.report.xunit.renderer.FailedTestRenderer;
import com.welremex.quickbuild.plugin.report.xunit.renderer.TestTrendsRenderer;
import com.welremex.quickbuild.plugin.report.xunit.renderer.XUnitDashboardRenderer;
import com.welremex.quickbuild.plugin.report.xunit.renderer.XUnitStatsRenderer;

import java.util.List;

public abstract class XUnitCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	@Override
	public abstract String getName();
	
	/**
	 * Lowercases the name and turns each space into an underscore, so "Unit Tests" becomes
	 * "unit_tests"; because the constructor calls this, getName must not rely on subclass fields.
	 */
	public String getId() {
		return getName().toLowerCase().replaceAll(" ", "_");
	}
	
	@Override
	public int getOrder() {
		return 500;
	}

	protected abstract AbstractProcessor getTestProcessor();

	public XUnitCategory() {
		setId(getId());
		// initialize metadata from resource
		initFromClassResource(XUnitCategory.class);
		
		// configure generators
		createGenerators();
		
		// configure renderers
		createRenderers();
		
		// initialize callback: handler for sub classes
		onInitialize();
	}
	
	/**
	 * This overridable hook runs last, so subclass code can adjust the generators and renderers
	 * that are already created.
	 */
	protected void onInitialize() {
	}

	/**
	 * Builds a new list with the test generator first, followed by any generators the repository
	 * already holds, and swaps that list in.
	 */
	protected void createGenerators() {
		List<AbstractGenerator> generators = Lists.newArrayList();
		generators.add(getTestGenerator());
		generators.addAll(generatorRepository.getGenerators());
		generatorRepository.setGenerators(generators);
	}

	protected void createRenderers() {
		addRenderer(new FailedTestRenderer(this));
		addRenderer(new BySuiteRenderer(this));
		addRenderer(new ByTestRenderer(this));
		addRenderer(new XUnitDashboardRenderer(this));
		addRenderer(new XUnitStatsRenderer(this));
		addRenderer(new TestTrendsRenderer(this));
		addRenderer(new XUnitAggregationOverviewRenderer(this));
		addRenderer(new XUnitAggregationStatsRenderer(this));
	}
	
	/**
	 * Creates the generator that writes the "tests" report at build stage; the subclass processor
	 * runs first, then the duplicate and diff processors.
	 */
	protected AbstractGenerator getTestGenerator() {
		DefaultGenerator generator = new DefaultGenerator(this);
		generator.setId("generateTests");
		generator.setStage(GeneratorStage.BUILD);
		generator.setOrder(100);
		generator.setDestReportName("tests");

		AbstractProcessor processor = getTestProcessor();
		// The default id and order only fill unset values, so a processor with its own id or a
		// nonzero order keeps it.
		if (Strings.isNullOrEmpty(processor.getId())) {
			processor.setId("generateTests");
		}
		if (processor.getOrder() == 0) {
			processor.setOrder(100);
		}
		generator.addProcessor(processor);
		generator.addProcessor(new TestDuplicateProcessor(this));
		generator.addProcessor(new TestDiffProcessor(this));
		
		return generator;
	}
	
}
