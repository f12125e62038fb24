/*
 * Publishes REST resources for JUnit reports under the /junit path, inheriting their behaviour
 * from BaseReportRest and supplying only the report category.
 */
package com.welremex.quickbuild.plugin.report.junit.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.junit.JUnitPlugin;

import javax.ws.rs.Path;

@Path("/junit")
public class JUnitRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		// The category is looked up from the JUnit plugin class rather than built here.
		return ReportHelper.getCategory(JUnitPlugin.class);
	}

}
