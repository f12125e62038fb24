/*
 * Binds the inherited BaseReportRest resource to the /mbunit path; its single override picks the
 * report category that ReportHelper finds for MBUnitPlugin's class.
 */
package com.welremex.quickbuild.plugin.report.mbunit.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.mbunit.MBUnitPlugin;

import javax.ws.rs.Path;

@SuppressWarnings("serial")
@Path("/mbunit")
public class MBUnitRest extends BaseReportRest {
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(MBUnitPlugin.class);
	}

}
