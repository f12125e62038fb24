/*
 * Wires the TAP report pieces into AbstractReportPlugin: the publish step class, a new
 * TapCategory, one REST resource class and three gadget classes.
 */
package com.welremex.quickbuild.plugin.report.tap;

import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.tap.gadget.TapOverviewGadget;
import com.welremex.quickbuild.plugin.report.tap.gadget.TapStatsGadget;
import com.welremex.quickbuild.plugin.report.tap.gadget.TapSummaryGadget;
import com.welremex.quickbuild.plugin.report.tap.rest.TapResource;
import com.welremex.quickbuild.stepsupport.Step;

/**
 * Publishes Test Anything Protocol output: build step, report tabs, statistics, gadgets and the /tap REST resource.
 */
public class TapPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return TapPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		// A new TapCategory is built on every call, so its constructor reads setting.xml each
		// time.
		return new TapCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {TapResource.class};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// The array is created as a raw Class array because Java cannot create an array of the
		// generic type Class<? extends Gadget>. This is why the method suppresses unchecked
		// warnings.
		return new Class[] {
			TapOverviewGadget.class, 
			TapSummaryGadget.class, 
			TapStatsGadget.class};
	}
}

