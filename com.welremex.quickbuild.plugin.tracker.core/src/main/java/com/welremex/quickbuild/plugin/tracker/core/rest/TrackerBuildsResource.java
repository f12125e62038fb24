/*
 * Serves build lists under the tracker path. One endpoint returns a configuration's latest builds
 * up to a count. The other looks up builds by a comma-separated id list taken from the path.
 * checkPermission turns a missing VIEW_ISSUES permission on a configuration into an
 * AccessDeniedException naming its path.
 */
package com.welremex.quickbuild.plugin.tracker.core.rest;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Path("/tracker")
public class TrackerBuildsResource extends BaseReportRest {
	
	@Override
	protected ReportCategory getCategory() {
		return null;
	}
	
	@Path("/builds/{configuration}")
	@GET
	public List<BuildFragment> getBuilds(@PathParam("configuration") String configuration, 
			@QueryParam("count") int size) {
		// An omitted count query parameter reaches this method as 0, because the parameter is a
		// primitive int.
		Configuration c = getConfiguration(configuration);
		return BuildUtils.getLatestBuilds(c, size);
	}
	
	@Path("/builds/{configuration}/{ids}")
	@GET
	public List<BuildFragment> getBuilds(@PathParam("configuration") String configuration, 
			@PathParam("ids") String ids, @QueryParam("count") int maxSize) {
		// A null or empty id list returns an empty list at once, before the configuration is
		// resolved.
		if (Strings.isNullOrEmpty(ids)) {
			return Collections.emptyList();
		}
		
		getConfiguration(configuration);
		List<Long> buildIds = Lists.newArrayList();
		String [] tokens = ReportUtils.splitCsv(ids);
		// Each token must parse as a long; a token such as abc makes Long.valueOf throw
		// NumberFormatException and the request fails.
		for (String each:tokens) {
			buildIds.add(Long.valueOf(each));
		}

		// The builds are copied into a new mutable list before returning.
		return Lists.newArrayList(BuildUtils.getBuilds(buildIds, maxSize));
	}
	
	protected void checkPermission(Configuration c) {
		if (!SecurityHelper.hasPermission(c, "VIEW_ISSUES")) {
			throw new AccessDeniedException("You have no 'VIEW_ISSUES' permission to access configuration " + c.getPathName());
		}
	}
}
