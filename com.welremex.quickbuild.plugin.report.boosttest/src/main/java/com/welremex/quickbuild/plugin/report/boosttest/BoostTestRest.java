/*
 * Serves the inherited BaseReportRest endpoints under the /boost path.
 */
package com.welremex.quickbuild.plugin.report.boosttest;

import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;

import javax.ws.rs.Path;

@Path("/boost")
public class BoostTestRest extends BaseReportRest {

}
