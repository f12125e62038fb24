/*
 * Exposes a JAX-RS resource at the /ncover path that takes its report behaviour from the base
 * report REST class and supplies only the category found for the NCover plugin class.
 */
package com.welremex.quickbuild.plugin.report.ncover.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.ncover.NCoverPlugin;

import javax.ws.rs.Path;

@SuppressWarnings("serial")
@Path("/ncover")
public class NCoverRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(NCoverPlugin.class);
	}
}
