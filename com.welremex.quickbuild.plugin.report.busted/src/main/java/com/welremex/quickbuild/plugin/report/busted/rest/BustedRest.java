/*
 * Exposes a JAX-RS resource under the "/busted" path that inherits its behaviour from the base
 * report resource and supplies only the report category tied to the Busted plugin class.
 */
package com.welremex.quickbuild.plugin.report.busted.rest;

import com.welremex.quickbuild.plugin.report.busted.BustedPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;

import javax.ws.rs.Path;

@Path("/busted")
public class BustedRest extends BaseReportRest {

	@Override
	protected ReportCategory getCategory() {
		// Looked up from the plugin class on every call rather than stored in a field.
		return ReportHelper.getCategory(BustedPlugin.class);
	}

}
