/*
 * REST resource mounted under /redmine; every endpoint is inherited from TrackerResource.
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import com.welremex.quickbuild.plugin.tracker.core.rest.TrackerResource;

import javax.ws.rs.Path;

@Path("/redmine")
public class RedmineRestResource extends TrackerResource {

}
