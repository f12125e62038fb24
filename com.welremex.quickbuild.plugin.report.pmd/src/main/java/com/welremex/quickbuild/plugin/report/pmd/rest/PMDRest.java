/*
 * JAX-RS resource mounted at /pmd. It hands BaseReportRest the report category that ReportHelper
 * registers for PMDPlugin.
 */
package com.welremex.quickbuild.plugin.report.pmd.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.pmd.PMDPlugin;

import javax.ws.rs.Path;

@Path("/pmd")
public class PMDRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(PMDPlugin.class);
	}
	
}
