/*
 * Reads and writes a build's changesets per repository in the changes category database under the
 * build's publish directory. read returns the build's changesets filtered by repository name.
 * write resolves the repository from the build's configuration and passes it to saveChanges.
 * saveChanges holds a write lock on the category directory while it replaces that repository's
 * rows for the build and recomputes the build's single stats row. On any failure the given
 * changesets are logged and the error is rethrown.
 */
package com.welremex.quickbuild.plugin.report.changes.generator;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.extensionpoint.ChangesRecorder;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.plugin.report.changes.ChangesCategory;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

public class DefaultChangesRecorder implements ChangesRecorder {

	private static final Logger logger = Logger.getLogger(DefaultChangesRecorder.class);
	
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends Changeset> read(Long buildId, String repositoryName) {
		// An unknown build id is reported as a QuickbuildException rather than a null result.
		Build build = BuildManager.instance.get(buildId);
		if (build == null)
			throw new QuickbuildException("Build " + buildId + " does not exist.");

		List<Filter> filters = Lists.newArrayList();
		filters.add(Restrictions.eq("changesets.repository", repositoryName));
		return ChangesHelper.getBuildChangesets(build, filters, 0, -1, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(Long buildId, String repositoryName, List<Changeset> changes) {
		Build build = BuildManager.instance.get(buildId);
		// The repository may be null here; saveChanges still stores the rows, but it then sets no
		// userId.
		Repository<?> repository = build.getConfiguration().findRepository(repositoryName);
		saveChanges(build, changes, repository, repositoryName);
	}
	
	protected ChangesCategory getCategory() {
		return (ChangesCategory) ReportHelper.getCategory(ChangesPlugin.class);
	}
	
	/**
	 * Keeps the first changeset for each id and preserves the input order. For example, ids A, B,
	 * A give A, B, with one warning for the second A.
	 */
	private List<Changeset> removeDuplicates(List<Changeset> changes, Repository<?> repository) {
		List<Changeset> result = Lists.newArrayList();
		
		Set<String> keys = Sets.newHashSet();
		for (Changeset each: changes) {
			if (!keys.contains(each.getId())) {
				result.add(each);
			} else {
				(Context.getLogger()).warn("Repository " + (repository == null ? null : repository.getName()) 
						+ " contains duplicate change sets [" + each.getId() + "]");
			}
			// The id is recorded after the check, so every later occurrence counts as a duplicate.
			keys.add(each.getId());
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	private void saveChanges(Build build, List<Changeset> changes, Repository<?> repository, String repositoryName) {
		ChangesCategory category = getCategory();

		File categoryDir = new File(build.getPublishDir(), "reports/" + category.getId());
		// The write lock is taken before the directory is created and is held until the outer
		// finally, so writers on the same category directory run one at a time.
		Lock lock = LockUtils.lockForWrite(categoryDir);
		try {
			FileUtils.createDir(categoryDir);
			category.writeVersionFile(categoryDir);

			File dbDir = category.getChangesDirOfBuild(build);
			FileUtils.createDir(dbDir);

			CategoryDb db = category.getCategoryDb(dbDir);
			try {
				db.open(DbStore.Mode.READ_WRITE, "DefaultChangesRecorder::saveChanges");
				if (logger.isDebugEnabled())
					logger.debug("Database in directory: " + db + " opened successfully.");
				
				DataReport changesetsReport = category.createReport("changesets");
				DataReport modificationsReport = category.createReport("modifications");
				Long buildId = build.getId();
				
				logger.info("Deleting all old changesets and modifications ...");
				
				// Deletion is limited to this build and repository, so changes already stored for
				// the build's other repositories stay.
				SqlBuilder query = SqlBuilder.deleteFrom("modifications")
						.where(Restrictions.eq("buildId", buildId), 
								Restrictions.eq("repository", repositoryName));
				db.update(query);
				
				query = SqlBuilder.deleteFrom("changesets")
						.where(Restrictions.eq("buildId", buildId), 
								Restrictions.eq("repository", repositoryName));
				db.update(query);
				
				logger.info("Saving all changesets for build " + buildId + " in repository " + repositoryName);
				List<Changeset> noDuplicates = removeDuplicates(changes, repository);
				
				for (Changeset each: noDuplicates) {
					DataRow changeRow = new DataRow(changesetsReport);
					ChangesHelper.changesetToDataRow(new BuildChangeset(repositoryName, each), changeRow);
					
					// buildId is set after the conversion, so it overrides whatever the conversion
					// wrote.
					changeRow.setValue("buildId", buildId);
					// userId is filled only when the repository is known and its mapped user name
					// matches an existing user.
					if (repository != null) {
						String userName = repository.getUserName(each.getUser());
						User u = UserManager.instance.get(userName);
						if (u != null)
							changeRow.setValue("userId", u.getId());
					}
					
					db.persistRow(changeRow);
					// Committer, comment and commit date are copied from the converted changeset
					// row, so each modification row matches its changeset.
					for (Modification m: each.getModifications()) {
						DataRow mRow = new DataRow(modificationsReport);
						mRow.setValue("buildId", buildId);
						mRow.setValue("changeId", each.getId());
						mRow.setValue("repository", repositoryName);
						mRow.setValue("committer", changeRow.getValue("committer"));
						mRow.setValue("comment", changeRow.getValue("comment"));
						mRow.setValue("commitDate", changeRow.getValue("commitDate"));
						mRow.setValue("fileName", m.getPath());
						mRow.setValue("action", m.getAction().name());
						mRow.setValue("pathType", m.getPathType() == null ? null : m.getPathType().name());
						mRow.setValue("edition", m.getEdition());
						mRow.setValue("previousEdition", m.getPreviousEdition());
						db.persistRow(mRow);
					}
				}

				DataReport statsReport = category.createReport("stats");
				DataRow sRow = statsReport.addRow();
				// The aggregate covers every changeset in this database, including other
				// repositories saved earlier for the build. For example, 3 changesets from one
				// repository and 2 from another give 5 commits.
				String sql = "SELECT COUNT(*) AS commits,"
						+ " SUM(modifications) AS modifications,"
						+ " SUM(added) AS added,"
						+ " SUM(modified) AS modified,"
						+ " SUM(deleted) AS deleted"
						+ " FROM changesets";
				Map<String, Object> map = db.queryForMap(sql);
				sRow.setValue("buildId", build.getId());
				sRow.fromMap(map);
				
				// Counts distinct file names over all modification rows in the database, so a file
				// touched in several changesets counts once.
				sql = "SELECT COUNT(DISTINCT FILENAME) AS files"
						+ " FROM modifications";
				Long files = db.queryForLong(sql);
				sRow.setValue("files", files.intValue());

				logger.info("Saving commit stats for build " + buildId);
				// The previous stats row of the build is deleted first so that exactly one stats
				// row per build remains after the save.
				SqlBuilder sb = SqlBuilder.deleteFrom("stats")
						.where(Restrictions.eq("buildId", build.getId()));
				db.update(sb);
				
				category.saveReport(db, statsReport);
			} finally {
				db.close();
			}
		} catch (Throwable e) {
			Context.getLogger().error("Failed writing below changesets to database\n" + dump(changes));
			throw Throwables.propagate(e);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Writes one line per changeset using its toString, in input order.
	 */
	private String dump(List<Changeset> changes) {
		StringBuffer sb = new StringBuffer();
		for (Changeset each: changes)
			sb.append(each).append("\n");
		return sb.toString();
	}
}
