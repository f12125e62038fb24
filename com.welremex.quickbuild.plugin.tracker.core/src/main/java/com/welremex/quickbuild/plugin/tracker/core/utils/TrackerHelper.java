/*
 * Finds the changes since the previous successful build, pulls numeric keys out of issue strings,
 * and queries a report category's per-configuration issues table. Those query results come back as
 * Issue beans, as changesets tied to one issue, or as the builds where an issue appears. Per-build
 * state, an issue-action map and a failed-commands report, lives in the current build's reports
 * map under the category id and is created on first request. Each stats query first checks that
 * the DEFAULT stats directory exists and returns an empty result when it does not.
 */
package com.welremex.quickbuild.plugin.tracker.core.utils;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.changes.renderer.CommitId;
import com.welremex.quickbuild.plugin.report.changes.rest.RawChangeset;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.Order;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerHelper {
	
	/**
	 * With no earlier successful build it logs and returns an empty list, so callers never receive
	 * null.
	 */
	public static List<BuildChangeset> getChangesSincePreviousSuccessful(Build build) {
		Build previousBuild = build.getPreviousSuccessful();
		if (previousBuild == null) {
			Context.getLogger().info("At lease one successful build should be exist to update issues.");
			return Collections.emptyList();
		}
		return build.getChangesSince(previousBuild);
	}
	
	private static final Pattern pIntIssueKey = Pattern.compile("\\d+");

	
	/**
	 * Takes the first run of digits anywhere in the string, so "PRJ-123" gives 123. It returns
	 * null when there are no digits or the run is too large for a long.
	 */
	public static Long extractLong(String issue) {
		Matcher matcher = pIntIssueKey.matcher(issue);
		if (matcher.find()) {
			try {
				return Long.valueOf(matcher.group().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * A null build falls back to the context build, and the count is 0 when neither exists.
	 * Otherwise it counts rows of the issues table in the build's DEFAULT report directory.
	 */
	public static long getIssueCount(IssueCategory category, Build build) {
		if (build == null)
			build = Context.getBuild();
		
		if (build == null)
			return 0L;
		
		File dbDir = category.getReportDirOfBuild(build, "DEFAULT");
		return category.getRowsCount(dbDir, "issues");
	}
	
	public static final String ISSUES_ACTIONS = "com.welremex.quickbuild.plugin.tracker.core.contribution.issueActions"; //$NON-NLS-1$
	
	public static final String FAILED_COMMANDS = "com.welremex.quickbuild.plugin.tracker.core.contribution.failedCommands"; //$NON-NLS-1$
	
	
	/**
	 * Expects Context to hold a current build. The map stored under the category id is created and
	 * put back on first use, so later calls in the same build share it.
	 */
	private static Map<String, Object> getIssuesReports(String categoryId) {
		Map<String, Object> reports = Context.getBuild().getReports();
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) reports.get(categoryId);
		if (map == null) {
			map = new HashMap<>();
			reports.put(categoryId, map);
		}
		return map;
	}
	
	/**
	 * The map is stored once under ISSUES_ACTIONS, so entries that callers add persist for the
	 * rest of the build.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getIssueActions(ReportCategory category) {
		Map<String, Object> map = getIssuesReports(category.getId());
		
		Map<String, String> issueActions = (Map<String, String>) map.get(ISSUES_ACTIONS);
		if (issueActions == null) {
			issueActions = new HashMap<>();
			map.put(ISSUES_ACTIONS, issueActions);
		}
		return issueActions;
	}
    
	/**
	 * Built from the failedcommands report definition on the first call, then the same instance is
	 * returned afterwards.
	 */
	public static DataReport getFailedReport(ReportCategory category) {
		Map<String, Object> map = getIssuesReports(category.getId());
		
		DataReport report = (DataReport) map.get(FAILED_COMMANDS);
		if (report == null) {
			report = category.createReport("failedcommands");
			map.put(FAILED_COMMANDS, report);
		}
		return report;
	}

	/**
	 * Each row is copied into a new Issue through toBean, keeping the order and paging that
	 * getIssueReport applied.
	 */
	public static List<Issue> getIssues(ReportCategory category, Configuration configuration, Long fromBuild, Long toBuild,
			int offset, int limit, boolean asc) {
		DataReport report = getIssueReport(category, configuration, fromBuild, toBuild, offset, limit, asc);
			
		if (report.isEmpty())
			return Collections.emptyList();
		
		List<Issue> issues = Lists.newArrayList();
		for (DataRow each: report.getRows()) {
			Issue issue = new Issue();
			each.toBean(issue, true);
			issues.add(issue);
		}
		return issues;
	}
	
	/**
	 * A missing directory yields an empty issues report, not null. Both build bounds are
	 * inclusive, rows are ordered by created, and a limit of 0 or less means no limit.
	 */
	public static DataReport getIssueReport(ReportCategory category, Configuration configuration, Long fromBuild, Long toBuild,
			int offset, int limit, boolean asc) {
		File dbDir = category.getReportDirOfStats(configuration, "DEFAULT");
		DataReport report = category.createReport("issues");
		if (!dbDir.exists())
			return report;
		
		SqlBuilder query = SqlBuilder.query().select("*").from("issues"); //$NON-NLS-1$
		if (fromBuild != null)
    		query.where(Restrictions.ge("buildId", fromBuild));
		if (toBuild != null)
    		query.where(Restrictions.le("buildId", toBuild));
		query.orderby(new Order("created", asc));
        query.offset(offset);
        if (limit > 0)
        	query.limit(limit);
        
        report = category.loadReport(dbDir, query);
        return report;
	}
	
	/**
	 * Returns one page of changesets whose commit id and repository pair appears in the issue's
	 * rows, looked up only within the build range that holds the issue.
	 */
	public static List<RawChangeset> getIssueChanges(ReportCategory category, Configuration configuration, String issueKey, 
			Long fromBuild, Long toBuild, int offset, int limit, boolean asc) {
		File dbDir = category.getReportDirOfStats(configuration, "DEFAULT");
		if (!dbDir.exists())
			return Collections.emptyList();		
		
		SqlBuilder query = SqlBuilder.query().select("*").from("issues") //$NON-NLS-1$
				.where(Restrictions.eq("issueKey", issueKey)); 
		if (fromBuild != null)
    		query.where(Restrictions.ge("buildId", fromBuild));
		if (toBuild != null)
    		query.where(Restrictions.le("buildId", toBuild));
		query.orderby(new Order("buildId", true));
		
		DataReport report = category.loadReport(dbDir, query); 
		if (report.isEmpty())
			return Collections.emptyList();
		
    	// The rows are sorted ascending by buildId, so the first and last rows give the narrowest
    	// build range for the changeset fetch.
    	DataRow row = Iterables.getFirst(report.getRows(), null);
    	Long actualFromBuild = row.getLong("buildId");
    	
    	row = Iterables.getLast(report.getRows());
    	Long actualToBuild = row.getLong("buildId");
    	
    	Set<CommitId> ids = Sets.newHashSet();
		for (DataRow each: report.getRows()) {
			@SuppressWarnings("unchecked")
			List<String> changeIds = (List<String>) each.getValue("changeIds");
			@SuppressWarnings("unchecked")
			List<String> repositories = (List<String>) each.getValue("repositories");
			// Change ids and repositories are paired by position, and entries past the end of the
			// shorter list are dropped.
			int j = Math.min(changeIds.size(), repositories.size());
			
			for (int i = 0; i < j; i++) {
				CommitId id = new CommitId(changeIds.get(i), repositories.get(i));
				ids.add(id);
			}
		}
		
		// All changesets in the range are fetched, then the loop removes those not referenced by
		// the issue.
		List<RawChangeset> changes = ChangesHelper.getChangesets(configuration, actualFromBuild, actualToBuild, 
				0, Integer.MAX_VALUE, asc); 
		List<Long> buildIds = Lists.newArrayList();
		
		for (Iterator<RawChangeset> it = changes.iterator(); it.hasNext();) {
			RawChangeset each = it.next();
			CommitId id = new CommitId();
			id.setId(each.getId());
			id.setRepository(each.getRepositoryName());
			if (ids.contains(id)) 
				buildIds.add(each.getBuildId());
			else
				it.remove();
		}
		
		// Paging is applied after filtering, and offset plus limit is summed as long to avoid int
		// overflow. With 5 matches, offset 3 and limit 10 give toIndex 5 and two results, while
		// offset 7 gives an empty list.
		limit = limit > 0? limit : changes.size();
		int toIndex = (int) Math.min((long) offset + limit, changes.size());
		if (offset > toIndex)
			return Collections.emptyList();
		
		// The sublist is copied into a new list, so the result is independent of the filtered
		// list.
		return Lists.newArrayList(changes.subList(offset, toIndex));
	}
	
	/**
	 * Lists the builds whose issue rows mention the given key, in ascending build id order,
	 * limited by size through BuildUtils.
	 */
	public static List<BuildFragment> getIssueBuilds(IssueCategory category, Configuration configuration, String issueKey, int size) {
		File dir = category.getReportDirOfStats(configuration, "DEFAULT");
		if (!dir.exists())
			return Collections.emptyList();		
		
		CategoryDb db = category.getCategoryDb(dir);
		try {
			// The store is opened read-only and closed in finally, even when the query throws.
			db.open(DbStore.Mode.READ_ONLY, "TrackerHelper::getIssueBuilds"); //$NON-NLS-1$
			
			SqlBuilder query = SqlBuilder.query().select("buildId").from("issues")
					.where(Restrictions.eq("issueKey", issueKey)); 
			
			List<Object[]> results = db.queryForArrayList(query);
			List<Long> ids = Lists.newArrayList();
			// Build ids repeat across rows, so duplicates are dropped and the rest sorted, turning
			// 7, 3, 7 into 3, 7.
			for (Object[] each: results) {
				Long id = (Long) each[0];
				if (!ids.contains(id))
					ids.add(id);
			}
			
			Collections.sort(ids);
			return BuildUtils.getBuilds(ids, size);
		} finally {
			db.close();
		}
	}

}
