package com.welremex.quickbuild.plugin.report.checkstyle.rest;

import com.welremex.quickbuild.plugin.report.checkstyle.CheckStylePlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;

import javax.ws.rs.Path;

@Path("/checkstyle")
public class CheckStyleRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		// The category is looked up again on every call rather than cached.
		return ReportHelper.getCategory(CheckStylePlugin.class);
	}

}
