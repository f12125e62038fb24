/*
 * Publishes a REST resource at the "/testng" path that inherits its handling from BaseReportRest
 * and supplies only the report category.
 */
package com.welremex.quickbuild.plugin.report.testng.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.testng.TestNGPlugin;

import javax.ws.rs.Path;

@Path("/testng")
public class TestNGRest extends BaseReportRest {
	
	@Override
	protected ReportCategory getCategory() {
		// The category is looked up from the TestNG plugin class rather than built here.
		return ReportHelper.getCategory(TestNGPlugin.class);
	}

}
