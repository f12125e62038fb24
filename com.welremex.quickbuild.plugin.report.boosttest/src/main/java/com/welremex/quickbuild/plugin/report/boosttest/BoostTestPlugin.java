/*
 * Connects the Boost test report to the report framework by returning the concrete classes that
 * the AbstractTestReportPlugin base asks for: the publish step, the aggregator, the REST resource
 * and four gadgets, plus a new category instance. Each override only hands back a class or a fresh
 * object. The base class decides when these are used and how they are created.
 */
package com.welremex.quickbuild.plugin.report.boosttest;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.report.boosttest.gadget.BoostAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.boosttest.gadget.BoostAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.boosttest.gadget.BoostOverviewGadget;
import com.welremex.quickbuild.plugin.report.boosttest.gadget.BoostSummaryGadget;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.xunit.AbstractTestReportPlugin;
import com.welremex.quickbuild.stepsupport.Step;

public class BoostTestPlugin extends AbstractTestReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return BoostTestPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new BoostTestCategory();
	}
	
	@Override
	public Class<? extends Aggregation> getAggregatorClass() {
		return BoostAggregator.class;
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {BoostTestRest.class};
	}
	
	/**
	 * Java cannot create a generic array of Class<? extends Gadget>, so a raw Class array is
	 * returned and the unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[] {BoostOverviewGadget.class, BoostSummaryGadget.class, BoostAggregatedOverviewGadget.class, 
				BoostAggregatedStatsGadget.class};
	}
}
