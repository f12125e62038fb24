/*
 * Serves NUnit reports under the REST path "/nunit" by reusing inherited report endpoints and
 * supplying only which report category they use.
 */
package com.welremex.quickbuild.plugin.report.nunit.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.nunit.NUnitPlugin;

import javax.ws.rs.Path;

@Path("/nunit")
public class NUnitRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		// The category is resolved from the NUnit plugin class, which ties this endpoint to that
		// plugin's reports.
		return ReportHelper.getCategory(NUnitPlugin.class);
	}

}
