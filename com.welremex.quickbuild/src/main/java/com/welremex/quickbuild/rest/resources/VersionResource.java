/*
 * Answers GET /version with the build version string held by Bootstrap.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.bootstrap.Bootstrap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/version")
public class VersionResource {

	@GET()
	public String get() {
		return Bootstrap.buildVersion;
	}
	
}
