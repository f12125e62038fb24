package com.welremex.quickbuild.plugin.report.coverity.rest;

import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;

import javax.ws.rs.Path;

/**
 * The report REST endpoints of the Coverity category, served under /coverity.
 */
@Path("/coverity")
public class CoverityResource extends BaseReportRest {

}
