/*
 * Serves CPD report data over REST under the /cpd path, leaving request handling to the base
 * report resource and supplying only the category that is looked up by the CPD plugin class.
 */
package com.welremex.quickbuild.plugin.report.cpd.rest;

import com.welremex.quickbuild.plugin.report.cpd.CPDPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;

import javax.ws.rs.Path;

@Path("/cpd")
public class CPDRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(CPDPlugin.class);
	}

}
