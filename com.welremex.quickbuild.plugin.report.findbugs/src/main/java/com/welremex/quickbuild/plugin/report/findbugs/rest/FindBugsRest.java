/*
 * Serves report REST requests under the "/findbugs" path through inherited BaseReportRest
 * behaviour, supplying only the report category tied to FindbugsPlugin.
 */
package com.welremex.quickbuild.plugin.report.findbugs.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.findbugs.FindbugsPlugin;

import javax.ws.rs.Path;

@Path("/findbugs")
public class FindBugsRest extends BaseReportRest {
	@Override
	protected ReportCategory getCategory() {
		// The category is looked up from the plugin class on every call, not cached.
		return ReportHelper.getCategory(FindbugsPlugin.class);
	}

}
