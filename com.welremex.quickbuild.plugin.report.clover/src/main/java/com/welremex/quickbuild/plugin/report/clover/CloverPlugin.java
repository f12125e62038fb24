/*
 * Hooks Clover into the report engine by giving AbstractReportPlugin the Clover classes it asks
 * for: the publish step, a new CloverCategory, the REST resource and four gadget classes. The
 * plugin holds no state of its own; each method only returns these values.
 */
package com.welremex.quickbuild.plugin.report.clover;

import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.report.clover.gadget.CloverLeastCoveredClassGadget;
import com.welremex.quickbuild.plugin.report.clover.gadget.CloverOverviewGadget;
import com.welremex.quickbuild.plugin.report.clover.gadget.CloverStatsGadget;
import com.welremex.quickbuild.plugin.report.clover.gadget.CloverTopComplexGadget;
import com.welremex.quickbuild.plugin.report.clover.rest.CloverRest;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.stepsupport.Step;

/**
 * Publishes Clover XML coverage reports: build step, report tabs with covered source lines, statistics, gadgets and the /clover REST resource.
 */
public class CloverPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return CloverPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		return new CloverCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {CloverRest.class};
	}

	/**
	 * Java cannot create a generic array, so a raw Class array is returned as Class<? extends
	 * Gadget>[], which needs the unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// To add a gadget, put its class in this array; every entry must be a Gadget subclass,
		// since the compiler does not check the raw array.
		return new Class[] {
			CloverOverviewGadget.class, 
			CloverLeastCoveredClassGadget.class, 
			CloverTopComplexGadget.class, 
			CloverStatsGadget.class};
	}
}

