/*
 * Turns build changesets into data report rows, either one row per changeset with action counts or
 * one row per modified file. It queries a category database, per build or per configuration, for
 * changesets joined with their modifications, and for the distinct committers of a path. Each
 * query opens its database read-only and closes it in a finally block. Separately, it resolves the
 * comparison build stored in the session, and decides whether a modification may link to a source
 * view or a diff.
 */
package com.welremex.quickbuild.plugin.report.changes;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.changes.extensionpoint.AdditionalInfo;
import com.welremex.quickbuild.plugin.report.changes.rest.ChangesetMapper;
import com.welremex.quickbuild.plugin.report.changes.rest.RawChangeset;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.Order;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.page.source.SourceDiffPage;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.MatchMode;

public class ChangesHelper {

	/**
	 * Committer name used when a changeset has no user
	 */
	public static final String UNKNOWN_USER = "UNKNOWN";

	/**
	 * Row limit applied when a query asks for a count of zero.
	 */
	static final int DEFAULT_COUNT = 50;

	/**
	 * Fills the report with rows for the given changes, according to the report type
	 * @param changes changes list
	 * @param report report to fill
	 */
	public static void changesToReport(List<BuildChangeset> changes,
			DataReport report) {
		// An empty list returns before the report name is parsed, so no type lookup happens.
		if (changes.isEmpty())
			return;
		// The report name is upper-cased and must match an enum constant; for example,
		// "modifications" becomes MODIFICATIONS.
		ChangesCategory.ChangesReportType type = ChangesCategory.ChangesReportType.valueOf(report
				.getReportName().toUpperCase());
		switch (type) {
		case CHANGESETS:
			changesToChangesetReport(changes, report);
			break;
		case MODIFICATIONS:
			changesToModificationsReport(changes, report);
			break;
		// FILES and COMMITUSERS rows are not produced here, so those reports stay empty.
		default:
			break;
		}
	}

	/**
	 * Adds a row for each modification of the given changes
	 * @param changes changes to iterate
	 * @param report report to fill
	 */
	public static void changesToModificationsReport(List<BuildChangeset> changes,
			DataReport report) {
		// Changeset fields are repeated on every row, so a changeset with three modified files
		// yields three rows, and a changeset with no modifications yields none.
		for (BuildChangeset change : changes) {
			String user = change.getUser();
			if (StringUtils.isEmpty(user))
				user = ChangesHelper.UNKNOWN_USER;
			for (Modification modification : change.getModifications()) {
				DataRow row = report.addRow();
				row.setValue("changeId", change.getId());
				row.setValue("repository", change.getRepositoryName());
				row.setValue("comment", change.getComment());
				row.setValue("committer", user);
				// Unlike changesetToDataRow, the date is converted through DataTypes.TIME rather
				// than a Calendar, and it is set even when null.
				row.setValue("commitDate", DataTypes.TIME.typeCast(change.getDate()));

				modificationToRow(modification, row);
			}
		}
	}

	private static void modificationToRow(Modification modification, DataRow row) {
		row.setValue("fileName", modification.getPath());
		row.setValue("edition", modification.getEdition());
		row.setValue("previousEdition", modification.getPreviousEdition());

		Modification.PathType pathType = modification.getPathType();
		// A null path type leaves the column unset instead of writing a value.
		if (pathType != null)
			row.setValue("pathType", pathType.name());

		Modification.Action action = modification.getAction();
		// A missing action is recorded as MODIFY, the same default that the changeset counts use.
		if (action == null)
			action = Modification.Action.MODIFY;

		row.setValue("action", action.name().toUpperCase());
	}

	/**
	 * Adds a row for each of the given changesets
	 * @param changes changes to iterate
	 * @param report report to fill
	 */
	public static void changesToChangesetReport(List<BuildChangeset> changes,
			DataReport report) {
		for (BuildChangeset change : changes) {
			DataRow row = report.addRow();
			changesetToDataRow(change, row);
		}
	}

	/**
	 * Writes the data of a changeset into a row
	 * @param change changeset to read the data from
	 * @param row row to set the data on
	 */
	public static void changesetToDataRow(BuildChangeset change, DataRow row) {
		row.setValue("changeId", change.getId());
		row.setValue("repository", change.getRepositoryName());
		// The commit date column is left unset when the changeset has no date.
		if (change.getDate() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(change.getDate());
			row.setValue("commitDate", cal);
		}
		row.setValue("comment", change.getComment());

		String user = change.getUser();
		if (StringUtils.isEmpty(user))
			user = ChangesHelper.UNKNOWN_USER;
		row.setValue("committer", user);

		// consider the additional information
		Changeset c = change.getChangeset();
		// Only changesets whose underlying object implements AdditionalInfo get the additional
		// column.
		if (c instanceof AdditionalInfo) {
			AdditionalInfo additional = (AdditionalInfo) c;
			String addiStr = additional.asString();
			row.setValue("additional", addiStr);
		}

		int added = 0;
		int modified = 0;
		int deleted = 0;

		// Example: actions ADD, ADD, null and DELETE give added 2, modified 1 and deleted 1,
		// because null counts as MODIFY; modifications is then 4.
		for (Modification modification : change.getModifications()) {
			Modification.Action action = modification.getAction();
			if (action == null)
				action = Modification.Action.MODIFY;
			switch (action) {
			case ADD:
				added++;
				break;
			case MODIFY:
				modified++;
				break;
			case DELETE:
				deleted++;
				break;
			}
		}
		row.setValue("added", added);
		row.setValue("modified", modified++);
		row.setValue("deleted", deleted++);
		// The total comes from the list size, not from the sum of the three counters.
		row.setValue("modifications", change.getModifications().size());
	}

	/**
	 * Looks the build up by id; if no build is found, the Build overload fails on checkNotNull
	 * with a NullPointerException.
	 */
	public static List<RawChangeset> getBuildChangesets(Long buildId) {
		Build b = Quickbuild.getInstance(BuildManager.class).get(buildId);
		return getBuildChangesets(b);
	}

	public static List<RawChangeset> getBuildChangesets(Build build) {
		// An offset of 0 and a count of -1 mean no limit, so every changeset of the build is
		// returned in ascending date order.
		return getBuildChangesets(Preconditions.checkNotNull(build),
				Collections.<Filter> emptyList(), 0, -1, true);
	}

	private static SqlBuilder queryForModifications(List<Filter> filters,
			int offset, int count, boolean asc) {
		SqlBuilder query = SqlBuilder.query();

		query.select("changesets.buildId, changesets.repository, changesets.changeId, changesets.committer, changesets.userId, "
						+ "changesets.comment, changesets.commitDate, changesets.additional,"
						+ "modifications.fileName, modifications.action, modifications.edition, "
						+ "modifications.previousEdition, modifications.pathType");

		// A left join keeps changesets without modifications, whose modification columns then come
		// back empty. The three join columns tie each file to its own build, repository and
		// change.
		query.from("changesets").leftJoin("modifications");
		query.on("modifications.changeId = changesets.changeId and modifications.repository = changesets.repository and modifications.buildId = changesets.buildId");

		query.where(filters);

		query.orderby(new Order("changesets.commitDate", asc));
		query.offset(offset);
		// A count of 0 means DEFAULT_COUNT (50) rows, a positive count is used as given, and a
		// negative count sets no limit.
		if (count == 0) {
			query.limit(DEFAULT_COUNT);
		} else if (count > 0) {
			query.limit(count);
		}

		return query;
	}

	public static List<RawChangeset> getChangesets(Configuration c,
			List<Filter> filters, int offset, int limit, boolean asc) {

		ReportCategory category = ReportHelper
				.getCategory(ChangesPlugin.class);
		
		File dbDir = category.getReportDirOfStats(c, "DEFAULT");
		// If the statistics directory has never been created, an empty list is returned without
		// opening a database.
		if (!dbDir.exists()) 
			return Collections.emptyList();

		SqlBuilder query = queryForModifications(filters, offset, limit, asc);

		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			db.open(DbStore.Mode.READ_ONLY, "ChangesHelper::getChangesets");

			// ChangesetMapper gets the configuration's repositories to map the joined rows into
			// RawChangeset objects.
			return db.query(query, new ChangesetMapper(c.findRepositories()));
		} finally {
			db.close();
		}
	}

	public static List<RawChangeset> getChangesets(Configuration c, Long fromBuild,
			Long toBuild, int offset, int limit, boolean asc) {

		List<Filter> filters = Lists.newArrayList();

		// Both bounds are inclusive. For example, 10 and 20 select build ids 10 through 20, and a
		// null bound is simply omitted.
		if (fromBuild != null)
			filters.add(Restrictions.ge("changesets.buildId", fromBuild));

		if (toBuild != null)
			filters.add(Restrictions.le("changesets.buildId", toBuild));

		return getChangesets(c, filters, offset, limit, asc);
	}

	public static List<RawChangeset> getBuildChangesets(Build build,
			List<Filter> filters, int offset, int limit, boolean asc) {
		ReportCategory category = ReportHelper
				.getCategory(ChangesPlugin.class);
		
		// This is the build's DEFAULT report set; a missing directory gives an empty list.
		File dbDir = category.getReportDirOfBuild(build, "DEFAULT");
		if (!dbDir.exists()) 
			return Collections.emptyList();
		
		SqlBuilder query = queryForModifications(filters, offset, limit, asc);

		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			db.open(DbStore.Mode.READ_ONLY, "ChangesHelper::getChangesets");

			return db.query(query, new ChangesetMapper(build
					.getConfiguration().findRepositories()));
		} finally {
			db.close();
		}
	}

	public static List<String> getCommitters(Build build, String path,
			boolean exactly) {
		return getCommitters(build, null, path, exactly);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getCommitters(Build build, String repository,
			String path, boolean exactly) {
		ChangesCategory category = (ChangesCategory) ReportHelper
				.getCategory(ChangesPlugin.class);

		// Unlike the changeset queries, the directory's existence is not checked before the
		// database is opened.
		File dbDir = category.getChangesDirOfBuild(build);

		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			db.open(DbStore.Mode.READ_ONLY, "ChangesHelper::getCommitters");

			// A null or empty repository passes a null restriction in place of a repository
			// filter. exactly matches the whole file name; otherwise the path may occur anywhere
			// in it.
			SqlBuilder query = SqlBuilder
					.query()
					.select("committer")
					.from("modifications")
					.where(Strings.isNullOrEmpty(repository) ? null : Restrictions
							.eq("repository", repository),
							Restrictions.like("fileName", path,
									exactly ? MatchMode.EXACT : MatchMode.ANYWHERE));

			List<Object[]> list = db
					.queryForArrayList(query);

			// A linked set drops duplicate committers while keeping the order of first appearance,
			// and skips null or empty names.
			Set<String> users = Sets.newLinkedHashSet();
			for (Object[] each : list) {
				String user = (String) each[0];
				if (!Strings.isNullOrEmpty(user))
					users.add(user);
			}
			return Lists.newArrayList(users);
		} finally {
			db.close();
		}
	}

	public static long getChangeCount(Build build) {
		ChangesCategory category = (ChangesCategory) ReportHelper
				.getCategory(ChangesPlugin.class);

		File dir = category.getChangesDirOfBuild(build);

		// Counts the rows of the changesets table in the build's DEFAULT set; the plugin shows its
		// overview and summary only when this is above zero.
		return category.getRowsCount(dir, "changesets");
	}

	public static Build getComparisonBuild() {
		Build contextBuild = Context.getBuild();
		if (contextBuild == null)
			return null;

		// The session holds the comparison build's id as the first element of the pair.
		Pair<Long, String> comparingBuildId = SessionData.get()
				.getComparisonBuild();
		if (comparingBuildId == null)
			return null;

		// comparing build must be before current build
		if (comparingBuildId.getFirst() >= Context.getBuild().getId()) {
			// For example, with current build 120, a stored id of 125 or 120 is cleared from the
			// session and yields null, while 100 is loaded.
			SessionData.get().setComparisonBuild(null);
			return null;
		}
		return Quickbuild.getInstance(BuildManager.class).get(
				comparingBuildId.getFirst());
	}

	public static boolean hasComparingBuild() {
		return getComparisonBuild() != null;
	}

	public static boolean canHyperlink(Modification modification) {
		if (modification == null)
			return false;
		// Links need the VIEW_SOURCE permission, a path and an edition. Binary files and
		// directories never link, but a null path type is allowed.
		return SecurityHelper.hasPermission(ConfigurationPermission.VIEW_SOURCE.name())
				&& !StringUtils.isEmpty(modification.getPath())
				&& !StringUtils.isEmpty(modification.getEdition())
				&& modification.getPathType() != Modification.PathType.BINARY
				&& modification.getPathType() != Modification.PathType.DIR;
	}

	public static boolean canViewSource(Modification modification) {
		if (!canHyperlink(modification))
			return false;

		// A deleted file has no content to show at its edition; a null action still counts as
		// viewable.
		return modification.getAction() != Modification.Action.DELETE;
	}

	public static boolean canDiffSource(Modification modification) {
		if (!canHyperlink(modification))
			return false;

		// A diff needs an existing earlier edition, so added and deleted files, and files with no
		// previous edition, are excluded.
		return modification.getAction() != Modification.Action.ADD
				&& modification.getAction() != Modification.Action.DELETE
				&& !StringUtils.isEmpty(modification.getPreviousEdition());
	}

	public static String getViewSourceUrl(Long buildId, String repository,
			Modification modification) {
		return SourceViewPage.url4Edition(buildId, repository,
				modification.getPath(), modification.getEdition());
	}

	public static String getDiffSourceUrl(Long buildId, String repository,
			Modification modification) {
		// SourceDiffPage takes the path before the repository, unlike SourceViewPage, which takes
		// the repository first.
		return SourceDiffPage.url4Edition(buildId, modification.getPath(),
				repository, modification.getEdition(),
				modification.getPreviousEdition());
	}

}
