/*
 * JAX-RS resource mounted at /emma whose only override gives the base report class the category
 * that ReportHelper looks up for EMMAPlugin.
 */
package com.welremex.quickbuild.plugin.report.emma.rest;

import com.welremex.quickbuild.plugin.report.emma.EMMAPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;

import javax.ws.rs.Path;

@Path("/emma")
public class EMMARest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(EMMAPlugin.class);
	}

}
