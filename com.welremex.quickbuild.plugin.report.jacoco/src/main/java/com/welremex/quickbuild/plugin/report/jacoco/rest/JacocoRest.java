/*
 * Publishes a JAX-RS resource under the jacoco path that inherits its handling from BaseReportRest
 * and supplies only which report category it works on.
 */
package com.welremex.quickbuild.plugin.report.jacoco.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoPlugin;

import javax.ws.rs.Path;

@Path("/jacoco")
public class JacocoRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		// The category is resolved from the JacocoPlugin class through ReportHelper.
		return ReportHelper.getCategory(JacocoPlugin.class);
	}
	
}
