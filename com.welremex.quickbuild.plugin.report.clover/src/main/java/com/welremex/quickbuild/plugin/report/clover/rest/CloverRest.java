/*
 * Serves the base report REST handling under the /clover path, binding it to the report category
 * that ReportHelper looks up for CloverPlugin.
 */
package com.welremex.quickbuild.plugin.report.clover.rest;

import com.welremex.quickbuild.plugin.report.clover.CloverPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;

import javax.ws.rs.Path;

@Path("/clover")
public class CloverRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(CloverPlugin.class);
	}

	
}
