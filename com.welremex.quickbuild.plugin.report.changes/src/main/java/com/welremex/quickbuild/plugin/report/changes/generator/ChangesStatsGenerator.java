/*
 * Moves the changes report of the current build into the configuration-wide stats database for the
 * "DEFAULT" report set. The build's own database is opened read-only and the stats database
 * read-write. Using the build ids in a LastBuildsFile, it first discards rows of builds newer than
 * the previous finished build. It then clears rows for the current build and copies the
 * changesets, modifications and stats tables across. Both databases are closed in nested finally
 * blocks, which run even when opening or copying fails.
 */
package com.welremex.quickbuild.plugin.report.changes.generator;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.persistent.PersistBuildReportGenerator;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.LastBuildsFile;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Has the following responsibilities:
 * <ul>
 * <li>Read the changes report of the current build
 * <ul>
 * <li>Save its changesets and modifications into the database of changes
 * stats report
 * <li>Save its stats data into the changes stats database as well
 * </ul>
 * 
 * <li>Remove changes reports in changes stats database if their build has
 * already been removed
 * </ul>
 */
public class ChangesStatsGenerator extends PersistBuildReportGenerator {

	private static final long serialVersionUID = 1L;

	public ChangesStatsGenerator(ReportCategory category) {
		super(category);
	}

	@Override
	public void generate() {
		ReportCategory category = getCategory();
		GeneratorContext context = getContext();

		Build build = context.getCurrentBuild();

		File sourceDir = category.getReportDirOfBuild(build, "DEFAULT");
		File workingDir = category.getReportDirOfStats(build.getConfiguration(), "DEFAULT");

		CategoryDb buildDb = category.getCategoryDb(sourceDir);
		CategoryDb statsDb = category.getCategoryDb(workingDir);
		try {
			buildDb.open(DbStore.Mode.READ_ONLY, "ChangesStatsGenerator::generate");
			statsDb.open(DbStore.Mode.READ_WRITE, "ChangesStatsGenerator::generate");

			// First, delete data of builds recorded after the previous finished build
			LastBuildsFile lbf = new LastBuildsFile(workingDir);
			lbf.load();
			List<Long> ids = lbf.getBuildIds();
			if (ids.size() > 0) {
				// The ids are sorted in descending order so the loop can stop at the first id not
				// above previousId. For example, with ids [5, 9, 7] and a previous finished build
				// of 7, the sorted list is [9, 7, 5]; 9 is purged, the loop stops at 7, and [7, 5]
				// is saved.
				Collections.sort(ids);
				Collections.reverse(ids);

				Build previousFinished = build.getPreviousFinished();
				boolean hasRemoved = false;
				Long previousId;
				// When there is no previous finished build, the threshold is 0, so every recorded
				// id is purged.
				if (previousFinished == null)
					previousId = 0L;
				else
					previousId = previousFinished.getId();

				for (Iterator<Long> it = ids.iterator(); it.hasNext();) {
					Long each = it.next();
					if (each > previousId) {
						Context.getLogger().info("Deleting changes of build : " + each
								+ " which may be already deleted.");
						statsDb.update("DELETE FROM modifications WHERE buildId=" + each);
						statsDb.update("DELETE FROM changesets WHERE buildId=" + each);
						statsDb.update("DELETE FROM stats WHERE buildId=" + each);
						// Removing through the iterator keeps the list in step with the deleted
						// rows, and the shortened list is what gets saved.
						it.remove();
						hasRemoved = true;
					} else {
						break;
					}
				}

				// The file is rewritten only when at least one id was purged.
				if (hasRemoved) {
					lbf.setBuildIds(ids);
					lbf.save();
				}
			}

			// Remove any leftover data of the current build
			Context.getLogger().info(
					"Deleting all changes with build id [" + build.getId() + "] which should not exist.");
			statsDb.update("DELETE FROM modifications WHERE buildId=" + build.getId());
			statsDb.update("DELETE FROM changesets WHERE buildId=" + build.getId());
			statsDb.update("DELETE FROM stats WHERE buildId=" + build.getId());

			Context.getLogger().debug("Saving changesets to statistics database");
			// Each table is loaded whole from the build database and then saved into the stats
			// database through the category.
			DataReport report = buildDb.loadReport("changesets");
			category.saveReport(statsDb, report);

			Context.getLogger().debug("Saving modifications to statistics database");
			report = buildDb.loadReport("modifications");
			category.saveReport(statsDb, report);

			Context.getLogger().debug("Saving changes stats data...");
			report = buildDb.loadReport("stats");
			SqlBuilder sql = SqlBuilder.deleteFrom("stats")
					.where(Restrictions.eq("buildId", build.getId()));
			statsDb.update(sql);
			category.saveReport(statsDb, report);
		} finally {
			// The nested finally closes statsDb even if closing buildDb throws.
			try {
				buildDb.close();
			} finally {
				statsDb.close();
			}
		}
	}
}
