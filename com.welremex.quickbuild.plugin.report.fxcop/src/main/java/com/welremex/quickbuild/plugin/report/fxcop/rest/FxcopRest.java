/*
 * Mounts the BaseReportRest endpoints under the JAX-RS path /fxcop and scopes them to the report
 * category ReportHelper looks up for FxcopPlugin.
 */
package com.welremex.quickbuild.plugin.report.fxcop.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.fxcop.FxcopPlugin;

import javax.ws.rs.Path;

@Path("/fxcop")
public class FxcopRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(FxcopPlugin.class);
	}

}
