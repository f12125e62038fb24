/*
 * Exposes a configuration's issue data over REST: the number of issues and a page of issue rows,
 * plus an issue's changes, the builds tied to an issue, and build summaries by id. Issue counts
 * and rows are read from the category's DEFAULT stats directory and narrowed to one build or a
 * build range. Each endpoint first resolves the configuration from its path, then asks the
 * IssueCategory from getCategory or a helper for data. getFilters turns optional range bounds into
 * buildId restrictions shared by the count and page queries. The generic report-engine methods are
 * refused with HTTP 405.
 */
package com.welremex.quickbuild.plugin.tracker.core.rest;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.changes.rest.RawChangeset;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportGroup;
import com.welremex.quickbuild.plugin.report.engine.datastore.Order;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.engine.rest.ParamHelp;
import com.welremex.quickbuild.plugin.report.engine.rest.ParamType;
import com.welremex.quickbuild.plugin.report.engine.rest.ParamsHelp;
import com.welremex.quickbuild.plugin.report.engine.rest.RestHelp;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TrackerResource extends BaseReportRest {

	private static final Logger logger = LoggerFactory.getLogger(TrackerResource.class);

	@Override
	protected IssueCategory getCategory() {
		// Narrows the base class category to IssueCategory; a category of any other type would
		// make this cast throw ClassCastException.
		return (IssueCategory) super.getCategory();
	}

	/**
	 * Builds inclusive buildId bounds, adding each bound only when it is non-null. From 10 and to
	 * 20 yields buildId >= 10 and buildId <= 20. Only from 10 yields just the lower bound. Two
	 * nulls yield an empty list.
	 */
	List<Filter> getFilters(Long fromId, Long toId) {
		List<Filter> filters = Lists.newArrayList();
		if (fromId != null)
			filters.add(Restrictions.ge("buildId", fromId));
		if (toId != null)
			filters.add(Restrictions.le("buildId", toId));

		return filters;
	}

	/**
	 * Throws AccessDeniedException naming the configuration path when the caller lacks VIEW_ISSUES
	 * on it.
	 */
	protected void checkPermission(Configuration c) {
		if (!SecurityHelper.hasPermission(c, "VIEW_ISSUES")) {
			throw new AccessDeniedException("You have no 'VIEW_ISSUES' permission to access configuration " + c.getPathName());
		}
	}

	@Path("/size/{configuration: .*}")
	@RestHelp("Fetch the count of issues of a specific build or a build range of the configuration.")
	@Produces("text/plain")
	@ParamsHelp({
			@ParamHelp(name = "configuration", type = ParamType.PATH_PARAM, required = true, description = "Specify the configuration id or configuration path, for example, 20 for configuration id or root/QuickBuild/Release for configuration path."), 
			@ParamHelp(name = "build", description = "The id of a specific build."),
			@ParamHelp(name = "from_build", description = "Specify the from build when finding changes in a build range."),
			@ParamHelp(name = "to_build", description = "Specify the to build when finding changes in a build range. ") })
	@GET
	public long getSize(@PathParam("configuration") String configuration, @QueryParam("build") Long buildId, 
			@QueryParam("from_build") Long fromId, @QueryParam("to_build") Long toId) {
		Configuration c = getConfiguration(configuration);
		IssueCategory category = getCategory();
		
		// Issue rows are counted from the DEFAULT report set in the configuration's stats
		// directory.
		File dbDir = category.getReportDirOfStats(c, "DEFAULT");
		// A specific build wins over the range: passing it as both bounds makes the range an exact
		// match, so build 42 counts rows with buildId from 42 to 42.
		if (buildId != null)
			return category.getRowsCount(dbDir, "issues", getFilters(buildId, buildId));
		else
			return category.getRowsCount(dbDir, "issues", getFilters(fromId, toId));
	}

	@Path("/issues/{configuration: .*}")
	@Produces("text/xml")
	@RestHelp("Fetch issues of a specific build or a build range of the configuration.")
	@ParamsHelp({
			@ParamHelp(name = "configuration", type = ParamType.PATH_PARAM, required = true, description = "Specify the configuration id or configuration path, for example, 20 for configuration id or root/QuickBuild/Release for configuration path."), 
			@ParamHelp(name = "build", description = "Specify the build id you want."),
			@ParamHelp(name = "from_build", description = "Specify the from build when finding changes in a build range."),
			@ParamHelp(name = "to_build", description = "Specify the to build when finding changes in a build range. "),
			@ParamHelp(name = "offset", description = "Specify the first record when iterate the records, by default, the offset is 0"), 
			@ParamHelp(name = "limit", description = "Specify the total records you want to retrieve, by default, the limit is 50"),
			@ParamHelp(name = "asc", description = "Boolean type, specify order by issue key ascendent or descendent, by default, it is ascendent."),})
	@GET
	public String getIssues(@PathParam("configuration") String configuration, @QueryParam("build") Long buildId, 
			@QueryParam("from_build") Long fromId, @QueryParam("to_build") Long toId, 
			@QueryParam("offset") int offset, @QueryParam("limit") int limit, 
			@QueryParam("asc") Boolean asc) {
		Configuration c = getConfiguration(configuration);
		
		IssueCategory category = getCategory();
		File dbDir = category.getReportDirOfStats(c, "DEFAULT");
		DataReport report = category.createReport("issues");
		// When no stats directory exists yet, the freshly created, unloaded issues report is
		// serialized instead of querying a store that is not there.
		if (!dbDir.exists()) {
			return report.toXML().asXML();
		}
		
		SqlBuilder query = SqlBuilder.query().select("*").from("issues");
		
		// An exact build id takes precedence; otherwise the optional from and to bounds from
		// getFilters are applied.
		if (buildId != null)
			query.where(Restrictions.eq("buildId", buildId));
		else
			query.where(getFilters(fromId, toId));
		
		// An omitted asc parameter means ascending order.
		if (asc == null)
			asc = true;
		
		// Rows are sorted by the created column in the chosen direction, and the page is then cut
		// by offset and limit.
		query.orderby(new Order("created", asc));
		// offset is a primitive int, so an omitted value arrives as 0 and the page starts at the
		// first row.
		query.offset(offset);
		// Any non-positive limit falls back to 50 rows: limit 0 or -5 gives 50, while limit 10
		// gives 10.
		if (limit > 0)
			query.limit(limit);
		else
			query.limit(50);
		
		// The report returned by loadReport replaces the empty one created above.
		report = category.loadReport(dbDir, query);
		return report.toXML().asXML();
	}
	
	@Path("/{key}/changes/{configuration: .*}")
	@RestHelp("Retrieve changes of an issue.")
	@ParamsHelp({
			@ParamHelp(name = "configuration", type = ParamType.PATH_PARAM, required = true, description = "Specify the configuration id or configuration path, for example, 20 for configuration id or root/QuickBuild/Release for configuration path."), 
			@ParamHelp(name = "key", type = ParamType.PATH_PARAM, description = "The issue key you want to search."),
			@ParamHelp(name = "count", description = "Specify at most how many records you want. If not specified, all records found will return.")})
	@GET
	public List<RawChangeset> getIssueChanges(@PathParam("configuration") String configuration, 
			@PathParam("key") String issueKey, @QueryParam("count") int maxSize) {
		Configuration c = getConfiguration(configuration);
		// The debug check avoids building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Retrieve issue [" + issueKey + "] changes from configuration [" + c.getPathName() + "].");
		}
		
		// This endpoint needs ACCESS_BUILD_CHANGES rather than VIEW_ISSUES, and the denial message
		// names the configuration as given in the path.
		if (!SecurityHelper.hasPermission(c, ConfigurationPermission.ACCESS_BUILD_CHANGES.name())) {
			throw new AccessDeniedException("You have no 'ACCESS_BUILD_CHANGES' permission to access configuration: " + configuration);
		}
		
		// maxSize is passed on unchanged, so an omitted count reaches TrackerHelper as 0.
		return TrackerHelper.getIssueChanges(getCategory(), c, issueKey, null, null, 0, maxSize, false);
	}

	@SuppressWarnings("unchecked")
	@Path("/{key}/builds/{configuration: .*}")
	@GET
	@RestHelp("Retrieve the builds related to an issue specified.")
	@ParamsHelp({
			@ParamHelp(name = "configuration", type = ParamType.PATH_PARAM, required = true, description = "Specify the configuration id or configuration path, for example, 20 for configuration id or root/QuickBuild/Release for configuration path."), 
			@ParamHelp(name = "key", type = ParamType.PATH_PARAM, description = "The issue key. If specified, the builds related to this issue will return."),
			@ParamHelp(name = "count", description = "Specify at most how many records you want. If not specified, all records found will return.")})
	public List<BuildFragment> getIssueBuilds(@PathParam("configuration") String configuration, 
			@PathParam("key") String issueKey, @QueryParam("count") int maxSize) {
		Configuration c = getConfiguration(configuration);
		
		// With no issue key, the latest builds of the configuration are returned directly, before
		// the logging and permission check below.
		if (Strings.isNullOrEmpty(issueKey)) {
			return ReportUtils.getLatestBuilds(c, maxSize);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Retrieve issue [" + issueKey + "] builds from configuration [" + c.getPathName() + "].");
		}
		
		// The single-argument hasPermission check guards the issue lookup; on failure an
		// AccessDeniedException without a message is thrown.
		if (!SecurityHelper.hasPermission(c)) {
			throw new AccessDeniedException();
		}
		
		// An omitted count arrives as 0 and is replaced by 50, so a request without count asks
		// TrackerHelper for 50 builds.
		if (maxSize == 0)
			maxSize = 50;
		
		// The helper's result is copied into a raw ArrayList, which is why the method suppresses
		// unchecked warnings.
		return new ArrayList(TrackerHelper.getIssueBuilds(getCategory(), c, issueKey, maxSize));
	}
	
	@Path("/builds/{configuration: .*}")
	@RestHelp("Retrive the basic build information for a specified configuration")
	@ParamsHelp({
			@ParamHelp(name = "configuration", type = ParamType.PATH_PARAM, required = true, description = "Specify the configuration id or configuration path, for example, 20 for configuration id or root/QuickBuild/Release for configuration path."), 
			@ParamHelp(name = "ids", type = ParamType.QUERY_PARAM, description = "A comma separated build ids"),
			@ParamHelp(name = "count", description = "Specify at most how many records you want. If not specified, all records found will return.")})
	@GET
	public List<BuildFragment> getBuilds(@PathParam("configuration") String configuration, 
			@QueryParam("ids") String ids, @QueryParam("count") int size) {
		Configuration c = getConfiguration(configuration);
		// Without ids, the endpoint falls back to the configuration's latest builds, limited by
		// size, which is 0 when count is omitted.
		if (Strings.isNullOrEmpty(ids)) {
			return BuildUtils.getLatestBuilds(c, size);
		}

		List<Long> buildIds = Lists.newArrayList();
		String [] tokens = ReportUtils.splitCsv(ids);
		// Every CSV token must parse as a long; a token such as abc makes Long.valueOf throw
		// NumberFormatException.
		for (String each:tokens) {
			buildIds.add(Long.valueOf(each));
		}

		// Builds are looked up by id alone, with size passed to BuildUtils, and the result is
		// copied into a mutable list.
		return Lists.newArrayList(BuildUtils.getBuilds(buildIds, size));
	}
	
	/**
	 * The generic report-engine methods from here on are not supported by this resource; each
	 * throws the exception produced by buildException with status 405.
	 */
	public List<String> getReportNames() {
		throw buildException(405, "The function is not available.");
	}
	
	public String getMeta(@PathParam("name") String name) {
		throw buildException(405, "The function is not available.");
	}

	public List<String> getReportSets(@PathParam("report_group") ReportGroup group, @PathParam("configuration_or_build_id") 
			Long id) {
		throw buildException(405, "The function is not available.");
	}

	public Long size(@PathParam("name") String name, @PathParam("configuration_or_build_id") Long id, 
			@PathParam("reportset") String reportset, @Context UriInfo ui) {
		throw buildException(405, "The function is not available.");
	}
	
	public String getReportRecords(@PathParam("configuration_or_build_id") Long id, 
			@PathParam("reportset") String reportset, @PathParam("name") String name,
			@Context UriInfo ui) {
		throw buildException(405, "The function is not available.");
	}
	
	/**
	 * Build statistics are likewise refused with status 405.
	 */
	public String getBuildStats(@PathParam("build_id") Long buildId, @PathParam("reportset") String reportset) {
		throw buildException(405, "The function is not available.");
	}
}
