/*
 * Serves the base report REST endpoints under the "/mstest" path, scoped to MSTestPlugin's report
 * category.
 */
package com.welremex.quickbuild.plugin.report.mstest.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.mstest.MSTestPlugin;

import javax.ws.rs.Path;

@Path("/mstest")
public class MSTestRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		// The category is looked up through ReportHelper by plugin class, not built here.
		return ReportHelper.getCategory(MSTestPlugin.class);
	}

}
