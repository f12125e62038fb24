/*
 * Serves the inherited report REST operations under the /tap path, bound to the category the
 * report helper holds for the tap plugin class.
 */
package com.welremex.quickbuild.plugin.report.tap.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.tap.TapPlugin;

import javax.ws.rs.Path;

/**
 * Web services for tap reports.
 */
@Path("/tap")
public class TapResource extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		// Looked up on every call; nothing is cached here.
		return ReportHelper.getCategory(TapPlugin.class);
	}

}
