/*
 * Names the Boost.Test category "Boost Test" and hands the xUnit base a fresh BoostTestProcessor,
 * bound to this category, for reading test cases.
 */
package com.welremex.quickbuild.plugin.report.boosttest;

import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.xunit.XUnitCategory;

/**
 * The xUnit category for Boost.Test results; its id is "boost_test".
 */
public class BoostTestCategory extends XUnitCategory {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "Boost Test";
	}

	@Override
	protected AbstractProcessor getTestProcessor() {
		return new BoostTestProcessor(this);
	}

}
