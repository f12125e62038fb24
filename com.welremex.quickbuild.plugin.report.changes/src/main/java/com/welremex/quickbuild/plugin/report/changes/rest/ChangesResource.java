/*
 * Exposes build changes over REST under /changes: per-build and per-configuration commit
 * statistics, changeset lists and row counts. Each configuration query turns its parameters into
 * datastore filters through buildFilters, then hands them to the changes category or ChangesHelper
 * to read the stored changesets table. A given build id becomes a single-build range, and build
 * ranges take precedence over date ranges. Repository, committer and change id narrow either kind
 * of range. Endpoints inherited from the generic report REST base that do not fit changes answer
 * with a 405 error instead.
 */
package com.welremex.quickbuild.plugin.report.changes.rest;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.changes.ChangesCategory;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportGroup;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.engine.rest.ParamHelp;
import com.welremex.quickbuild.plugin.report.engine.rest.ParamType;
import com.welremex.quickbuild.plugin.report.engine.rest.ParamsHelp;
import com.welremex.quickbuild.plugin.report.engine.rest.RestHelp;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.time.DateUtils;
import org.h2.util.StringUtils;
import org.joda.time.DateTime;

@Path("/changes")
@SuppressWarnings({"rawtypes", "unchecked"})
public class ChangesResource extends BaseReportRest {

	// Looked up from the plugin class on each call; getSize does the same lookup inline.
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(ChangesPlugin.class);
	}

	// Throws AccessDeniedException, naming the configuration path, when SecurityHelper reports no
	// ACCESS_BUILD_CHANGES permission on the configuration.
	@Override
	protected void checkPermission(Configuration c) {
		if (!SecurityHelper.hasPermission(c, ConfigurationPermission.ACCESS_BUILD_CHANGES.name())) {
			throw new AccessDeniedException("You have no 'ACCESS_BUILD_CHANGES' permission to access configuration: " 
					+ c.getPathName());
		}
	}
	
	// Builds the shared filter list. Repository and committer must match exactly when they are
	// non-empty. After that, either a build-id range or a commit-date range is added, never both,
	// since a non-null fromBuild skips every date parameter. With no from build and no from date,
	// only the repository and committer filters remain, so the query spans all changes. The result
	// is a fresh ArrayList, so callers may append further filters.
	static List<Filter> buildFilters(Configuration configuration, Long fromBuild, Long toBuild, 
			String fromDate, String toDate, String datePattern, String repository, String committer) {
		List<Filter> filters = Lists.newArrayList();
		
		if (!Strings.isNullOrEmpty(repository))
			filters.add(Restrictions.eq("changesets.repository", repository));
		if (!Strings.isNullOrEmpty(committer)) {
			filters.add(Restrictions.eq("changesets.committer", committer));
		}

		if (fromBuild != null) {
			// A missing upper build defaults to the configuration's latest finished build, so
			// from_build alone means from that build through the latest finished one.
			if (toBuild == null)
				toBuild = configuration.getLatestFinishedBuild().getId();
			// Both bounds are inclusive. Passing the same id twice, as the callers do for a single
			// build, selects exactly that build: 42 gives buildId >= 42 and buildId <= 42.
			filters.add(Restrictions.ge("changesets.buildId", fromBuild));
			filters.add(Restrictions.le("changesets.buildId", toBuild));
		} else if (!Strings.isNullOrEmpty(fromDate)) {
			// The same pattern parses both ends of the range and defaults to yyyyMMdd.
			String pattern = Strings.isNullOrEmpty(datePattern)?"yyyyMMdd":datePattern;
			Date from =(Date) DataTypes.DATE.fromString(fromDate, pattern);
			Date to;
			// With no to date, the range runs up to the moment of the request.
			if (StringUtils.isNullOrEmpty(toDate))
				to = new Date();
			else { 
				to = (Date) DataTypes.DATE.fromString(toDate, pattern);
				DateTime dt = new DateTime(to);
				// A to date with no time of day, as any value under the default pattern, parses to
				// midnight. Moving it one day forward makes the exclusive upper bound cover that
				// whole day. A to date that carries a time, such as 15:30 under a pattern with
				// hours and minutes, is kept as given.
				if (dt.getHourOfDay() == 0 && dt.getMinuteOfHour() == 0 && dt.getSecondOfMinute() == 0) {				
					to = DateUtils.addDays(to, 1);
				}
			}
			// The from date is inclusive and the adjusted to date exclusive, so giving the same
			// day for both keeps commits from that day only.
			filters.add(Restrictions.ge("changesets.commitDate", from));
			filters.add(Restrictions.lt("changesets.commitDate", to));
		}
		return filters;
	}
	
	@Path("/stats/build/{buildId}")
	@GET
	@RestHelp("Get the commit stats for a specified build")
	@ParamsHelp({@ParamHelp(name="buildId", type=ParamType.PATH_PARAM, required=true, 
			description="Specify the build id which you want to retrieve the commit stats")})
	public ChangeStats getBuildStats(@PathParam("buildId") Long buildId) {
		// Reads one build's precomputed stats from the first row of the build-stats report in the
		// build's DEFAULT report directory. A missing directory or an empty report yields a
		// ChangeStats left at its defaults rather than an error.
		ReportCategory category = getCategory();
		Build build = getBuild(buildId);
		File dir = category.getReportDirOfBuild(build, "DEFAULT");
		
		ChangeStats stats = new ChangeStats();		
		if (!dir.exists()) 
			return stats;
		
		DataReport report = category.loadReport(dir, getBuildStatsReportName());
		if (report.isEmpty())
			return stats;
		
		// Any rows after the first are ignored.
		DataRow row = report.getRow(0);
		stats.setAdded(row.getInt("added"));
		stats.setCommits(row.getInt("commits"));
		stats.setDeleted(row.getInt("deleted"));
		stats.setModifications(row.getInt("modifications"));
		stats.setModified(row.getInt("modified"));
		return stats;
	}
	
	@Path("/commits/build/{buildId}")
	@GET
	@RestHelp("Get all modifications of a specified build")
	@ParamsHelp({@ParamHelp(name="buildId", type=ParamType.PATH_PARAM, required=true, 
							description="Specify the build id which you want to retrieve the modifications"),
				 @ParamHelp(name="offset", 
						    description="Specify the first record when iterate the records. "
						    		+ "By default, the offset is 0."),
			@ParamHelp(name="limit", description="Specify the number of total records you want to retrieve. "
					+ "If not specified, all records returned"), 
			@ParamHelp(name="repository", description="Get the changes only in a specific repository."), 
			@ParamHelp(name="committer", description="Get the changes only committed by the specified committer"),
			@ParamHelp(name="asc", description="Boolean type, specify the order by commit date ascendent or descendent. By default, the result is descendent.")})
	public List<RawChangeset> getBuildChanges(@PathParam("buildId") Long buildId, 
			@QueryParam("repository") String repository, 
			@QueryParam("committer") String committer, 
			@QueryParam("offset") int offset, 
			@QueryParam("limit") int limit, 
			@QueryParam("asc") Boolean asc) {
		// Lists the changesets of one build, with optional repository and committer filters; a
		// build with no changes directory returns an empty list.
		ChangesCategory category = (ChangesCategory) getCategory();
		Build build = getBuild(buildId);
		File dir = category.getChangesDirOfBuild(build);
		if (!dir.exists())
			return Collections.emptyList();
		// A missing asc parameter sorts by commit date descending.
		if (asc == null)
			asc = Boolean.FALSE;
		// Only the repository and committer filters apply here; the build itself is chosen by
		// passing it to ChangesHelper, not by a buildId filter.
		List<Filter> filters = buildFilters(build.getConfiguration(), null, null, null, null, null, repository, committer);
		// a missing (zero) or negative limit returns all records
		return ChangesHelper.getBuildChangesets(build, filters, offset, limit > 0 ? limit : Integer.MAX_VALUE, asc);
	}
	
	@Path("/stats/{configuration: .*}")
	@GET
	@RestHelp("Get the commit stats of a specified configuration.")
	@ParamsHelp({@ParamHelp(name="configuration", type=ParamType.PATH_PARAM, 
							description="Specify the configuration id or configuration path, "
									+ "for example, 20 for configuration id or root/QuickBuild/Release "
									+ "for configuration path.", 
							required=true), 
				@ParamHelp(name="build", description="Specify the build id you want."), 			 
			 @ParamHelp(name="from_build", description="Specify the from build (including the specified build) when finding changes in a build range."), 
			 @ParamHelp(name="to_build", description="Specify the to build (including the specified build) when finding changes in a build range. "), 	
			 @ParamHelp(name="from_date", description="Specify the from date (including the specified date) when finding changes in a build range"), 
			 @ParamHelp(name="to_date", description="Specify the to date (excluding the specified date) when finding changes in a build range"), 
			 @ParamHelp(name="date_pattern", description="Specify the date pattern when query by a date range, by default, the pattern is yyyyMMdd."),
			 @ParamHelp(name="repository", description="Get the changes only in a specific repository."), 
			 @ParamHelp(name="committer", description="Get the changes only committed by the specified committer")})
	public ChangeStats getStats(@PathParam("configuration") String cstr, 
			@QueryParam("build") Long buildId, 
			@QueryParam("from_build") Long fromBuild, 
			@QueryParam("to_build") Long toBuild, 
			@QueryParam("from_date") String fromDate, 
			@QueryParam("to_date") String toDate, 
			@QueryParam("date_pattern") String datePattern, 
			@QueryParam("repository") String repository, 
			@QueryParam("committer") String committer) {
		
		// Aggregates commit stats over the configuration's stats database, using the same filter
		// rules as getCommits. If that database directory does not exist, all counts stay at their
		// defaults.
		Configuration c = getConfiguration(cstr);
		ReportCategory category = getCategory();

		File dbDir = category.getReportDirOfStats(c, "DEFAULT");
		
		if (!dbDir.exists()) {
			return new ChangeStats();
		}
		
		List<Filter> filters;
		// A build parameter overrides from_build and to_build, and because it fills fromBuild it
		// also disables any date range.
		if (buildId == null) {
			filters = buildFilters(c, fromBuild, toBuild, fromDate, toDate, datePattern, repository, committer);
		} else {
			filters = buildFilters(c, buildId, buildId, fromDate, toDate, datePattern, repository, committer);
		}
		
		Map<String, Object> map = category.getDefaultStats(dbDir, "changesets", 
				Iterables.toArray(filters, Filter.class));
		ChangeStats stats = new ChangeStats();
		// The aggregate names its commit count totals; any key missing from the map reads as 0.
		stats.setCommits(MapUtils.getInteger(map, "totals", 0));
		stats.setModifications(MapUtils.getInteger(map, "modifications", 0));
		stats.setAdded(MapUtils.getInteger(map, "added", 0));
		stats.setModified(MapUtils.getInteger(map, "modified", 0));
		stats.setDeleted(MapUtils.getInteger(map, "deleted", 0));
		return stats;
	}	
	
	// The configuration templates accept slashes. JAX-RS path matching prefers templates with more
	// literal characters, which is what routes /stats/... and /size/... to their own methods
	// instead of this one.
	@Path("/{configuration: .*}")
	@GET
	@RestHelp("Retrieve modifications for a specific configuration.")
	@ParamsHelp({@ParamHelp(name="configuration", type=ParamType.PATH_PARAM, 
							description="Specify the configuration id or configuration path, "
									+ "for example, 20 for configuration id or root/QuickBuild/Release "
									+ "for configuration path.", 
							required=true), 
			 @ParamHelp(name="build", type=ParamType.QUERY_PARAM, description="Specify the build id you want."), 
			 @ParamHelp(name="from_build", description="Specify the from build (including the specified build) when finding changes in a build range."), 
			 @ParamHelp(name="to_build", description="Specify the to build (excluding the specified build) when finding changes in a build range. "), 
			 @ParamHelp(name="date_pattern", description="Specify the date pattern when query by a date range, by default, the pattern is yyyyMMdd."),
			 @ParamHelp(name="from_date", description="Specify the from date (including the specified date) when finding changes in a build range."), 
			 @ParamHelp(name="to_date", description="Specify the to date (excluding the specified date) when finding changes in a build range."), 
			 @ParamHelp(name="change_id", description="Specify the change id you want to find."), 
			 @ParamHelp(name="repository", description="Get the changes only in a specific repository."), 
			 @ParamHelp(name="committer", description="Get the changes only committed by the specified committer."), 
			 @ParamHelp(name="offset", description="Specify the first record when iterate the records. By default, the offset is 0."),
			 @ParamHelp(name="limit", description="Specify the number of total records you want to retrieve. By default, the number is 50."), 
			 @ParamHelp(name="asc", description="Boolean type, specify the order by commit date ascendent or descendent.")})	
	public List<RawChangeset> getCommits(@PathParam("configuration") String cstr, 
			@QueryParam("build") Long buildId, 
			@QueryParam("from_build") Long fromBuild, 
			@QueryParam("to_build") Long toBuild, 
			@QueryParam("date_pattern") String datePattern, 
			@QueryParam("from_date") String fromDate, 
			@QueryParam("to_date") String toDate, 
			@QueryParam("change_id") String changeId, 
			@QueryParam("repository") String repository, 
			@QueryParam("committer") String committer, 
			@QueryParam("offset") int offset, 
			@QueryParam("limit") int limit,
			@QueryParam("asc") Boolean asc) {
		// Returns the matching changesets of a configuration, paged by offset and limit and
		// ordered by commit date. When absent from the query, offset and limit read as 0. Unlike
		// getBuildChanges, the limit is passed through unchanged.
		Configuration c = getConfiguration(cstr);
		List<Filter> filters;
		
		// build narrows the result to that one build and makes from_build, to_build and the date
		// parameters irrelevant.
		if (buildId != null) {
			filters = buildFilters(c, buildId, buildId, fromDate, toDate, datePattern, repository, committer);
		} else {
			filters = buildFilters(c, fromBuild, toBuild, fromDate, toDate, datePattern, repository, committer);
		}
		
		// change_id is appended after buildFilters and combines with every other filter.
		if (!Strings.isNullOrEmpty(changeId)) {
			filters.add(Restrictions.eq("changesets.changeId", changeId));
		}			
		
		// A missing asc parameter defaults to descending order.
		if (asc == null)
			asc = Boolean.FALSE;

		return ChangesHelper.getChangesets(c, filters, offset, limit, asc);
	}

	@Path("/size/{configuration: .*}")
	@GET
	@RestHelp("Retrieve the count/size of total changes")
	@ParamsHelp({@ParamHelp(name="configuration", type=ParamType.PATH_PARAM, 
							description="Specify the configuration id or configuration path, "
							+ "for example, 20 for configuration id or root/QuickBuild/Release "
							+ "for configuration path.", 
							required=true), 
			@ParamHelp(name="build", type=ParamType.QUERY_PARAM, description="Specify the build id you want."), 
			@ParamHelp(name="from_build", description="Specify the from build when finding changes in a build range."), 
			@ParamHelp(name="to_build", description="Specify the to build when finding changes in a build range. "), 
			@ParamHelp(name="date_pattern", description="Specify the date pattern when query by a date range, by default, the pattern is yyyyMMdd."),
			@ParamHelp(name="from_date", description="Specify the from date when finding changes in a build range."), 
			@ParamHelp(name="to_date", description="Specify the to date when finding changes in a build range."), 
			@ParamHelp(name="change_id", description="Specify the change id you want to find."), 
			@ParamHelp(name="repository", description="Get the changes only in a specific repository."), 
			@ParamHelp(name="committer", description="Get the changes only committed by the specified committer.")})	
	public long getSize(@PathParam("configuration") String cstr, 
			@QueryParam("build") Long buildId, 
			@QueryParam("from_build") Long fromBuild, 
			@QueryParam("to_build") Long toBuild, 
			@QueryParam("date_pattern") String datePattern, 
			@QueryParam("from_date") String fromDate, 
			@QueryParam("to_date") String toDate, 
			@QueryParam("change_id") String changeId, 
			@QueryParam("repository") String repository, 
			@QueryParam("committer") String committer) {
		// Counts the matching changeset rows, without paging, using the same filters as
		// getCommits, including change_id.
		Configuration c = getConfiguration(cstr);
		List<Filter> filters;
		
		if (buildId != null) {
			filters = buildFilters(c, buildId, buildId, fromDate, toDate, datePattern, repository, committer);
		} else {
			filters = buildFilters(c, fromBuild, toBuild, fromDate, toDate, datePattern, repository, committer);
		}
		
		if (!Strings.isNullOrEmpty(changeId)) {
			filters.add(Restrictions.eq("changesets.changeId", changeId));
		}			
		
		// Counts rows in the changesets table of the configuration's DEFAULT stats directory.
		ReportCategory category = ReportHelper.getCategory(ChangesPlugin.class);
		File dbDir = category.getReportDirOfStats(c, "DEFAULT");
		return category.getRowsCount(dbDir, "changesets", filters);
	}
	
	/**** following are not available/meanful for changes REST interface ***/

	@Override
	public List<String> getReportNames() {
		// Each inherited generic report endpoint below is disabled by throwing the exception built
		// with HTTP status 405.
		throw buildException(405, "The function is not available.");
	}
	
	@Override
	public String getMeta(@PathParam("name") String name) {
		throw buildException(405, "The function is not available.");
	}
	
	@Override
	public List<String> getReportSets(@PathParam("report_group") ReportGroup group, 
			@PathParam("configuration_or_build_id") Long id) {
		throw buildException(405, "The function is not available.");
	}
	
	@Override
	public Long size(@PathParam("name") String name, 
			@PathParam("configuration_or_build_id") Long id, 
			@PathParam("reportset") String reportset, @Context UriInfo ui) {
		throw buildException(405, "The function is not available.");
	}
	
	@Override
	public String getReportRecords(@PathParam("configuration_or_build_id") Long id, 
			@PathParam("reportset") String reportset, 
			@PathParam("name") String name, 
			@Context UriInfo ui) {
		throw buildException(405, "The function is not available.");
	}
	
	// Overrides the base class's reportset variant; the ChangeStats getBuildStats above is a
	// separate overload on its own path.
	@Override
	public String getBuildStats(@PathParam("build_id") Long buildId, 
			@PathParam("reportset") String reportset) {
		throw buildException(405, "The function is not available.");
	}
}
