/*
 * Registers the CPD report with the report engine: the base plugin calls these hooks to get the
 * publish step (CPDPublisher), the one REST resource class and a fresh CPDCategory.
 */
package com.welremex.quickbuild.plugin.report.cpd;

import com.welremex.quickbuild.plugin.report.cpd.rest.CPDRest;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.stepsupport.Step;

public class CPDPlugin extends AbstractReportPlugin {

	/**
	 * Fixed identifier under which this plugin is known to the host.
	 */
	public static final String PLUGIN_ID = "com.welremex.quickbuild.plugin.report.cpd";
	
	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return CPDPublisher.class;
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class[] {CPDRest.class};
	}

	@Override
	protected ReportCategory createCategory() {
		return new CPDCategory();
	}

}
