/*
 * Runs as a maintenance task that goes through every cached configuration and removes artifacts of
 * older builds according to that configuration's cleanup strategy. The strategy either keeps the
 * newest N builds or keeps builds younger than N days. A marker file named last_cleanup_build
 * under the configuration's artifacts directory holds the highest build id already handled. Each
 * run queries only builds after that id and rewrites the marker at the end. Each configuration is
 * pushed onto Context while it is processed and popped in finally, and a failure in one
 * configuration is logged before the loop moves on.
 */
package com.welremex.quickbuild.plugin.artifact;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.MaintenanceTask;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.setting.configuration.artifactcleanup.ArtifactCleanupStrategy;
import com.welremex.quickbuild.setting.configuration.artifactcleanup.ReserveArtifactsByBuilds;
import com.welremex.quickbuild.setting.configuration.artifactcleanup.ReserveArtifactsByDays;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactCleanupTask implements MaintenanceTask {
	
	private static final Logger logger = LoggerFactory.getLogger(ArtifactCleanupTask.class);
	
	@SuppressWarnings("unchecked")
	@Override
	public void execute() {
		for (Long configurationId: CacheManager.instance.getConfigurations().keySet()) {
			Configuration configuration = ConfigurationManager.instance.load(configurationId);
			Context.push(configuration);
			try {
				ArtifactCleanupStrategy strategy = configuration.findArtifactCleanupStrategy();
				// Count and cleanup patterns are read from the strategy returned by the
				// interpolator, not from the raw strategy.
				strategy = ScriptEngine.instance.installInterpolator(strategy);
				// A count of zero turns cleanup off for this configuration, and the marker file is
				// then neither read nor written.
				if (strategy.getCount() != 0) {
					logger.info("Cleaning up artifacts for configuration '{}'...", configuration.getPathName());
					
					File configurationArtifactsDir = new File(configuration.getPublishDir(), "artifacts");
					File lastCleanupBuildFile = new File(configurationArtifactsDir, "last_cleanup_build");
					long lastCleanupId = 0;
					if (lastCleanupBuildFile.exists()) {
						try {
							lastCleanupId = Long.parseLong(FileUtils.readFileAsString(lastCleanupBuildFile));
							Build latestBuild = CacheManager.instance.getLatestBuild(configuration.getId());
							// A marker above the newest build's id cannot match any later build,
							// so the scan restarts from 0.
							if (latestBuild != null && latestBuild.getId() < lastCleanupId)
								lastCleanupId = 0;
						} catch (Exception e) {
							// If the marker cannot be parsed, lastCleanupId keeps its starting
							// value of 0 and every build of the configuration is considered again.
							logger.warn("Error reading last cleanup file, will use 0 as last cleanup build id.", e);
						}
					}
					ArtifactStorage artifactStorage = configuration.findArtifactStorage();
					if (strategy instanceof ReserveArtifactsByBuilds) {
						List<Build> builds;
						try {
							Session session = SessionManager.openSession();
							Query query = session.createQuery("from Build where configuration=:configuration "
									+ "and id>:lastCleanupId order by id");
							query.setParameter("configuration", configuration);
							query.setParameter("lastCleanupId", lastCleanupId);
							builds = query.list();
						} finally {
							SessionManager.closeSession();
						}
						int size = builds.size();
						int index = 0;
						for (Build build: builds) {
							// Builds come in ascending id order, so all but the last count builds
							// are cleaned. For example, with 10 builds and a count of 3, indices 0
							// to 6 are cleaned, 7 to 9 are kept, and the marker moves to the id at
							// index 6. When count is at least the list size, nothing is cleaned
							// and the marker stays unchanged.
							if (index < size-strategy.getCount()) {
								Context.getLogger().info("Removing artifacts of build '{}'...", build.getVersion());
								artifactStorage.cleanupArtifacts(build, ((ReserveArtifactsByBuilds) strategy).getCleanupPatterns());
								lastCleanupId = build.getId();
							}
							index++;
						}
					} else {
						List<Build> builds;
						try {
							Session session = SessionManager.openSession();
							Query query = session.createQuery("from Build where configuration=:configuration "
									+ "and beginDate<:date and id>:lastCleanupId order by id");
							query.setParameter("configuration", configuration);
							
							// The 24L forces long arithmetic, because an int product would
							// overflow for counts above about 24 days. A count of 7 gives a cutoff
							// of 604,800,000 ms before now.
							long cleanupBuildsBefore = (strategy.getCount() * 24L * 3600 * 1000);
							query.setParameter("date", new Date(System.currentTimeMillis() - cleanupBuildsBefore));
							query.setParameter("lastCleanupId", lastCleanupId);
							builds = query.list();
						} finally {
							SessionManager.closeSession();
						}
						
						for (Build build: builds) {
							Context.getLogger().info("Removing artifacts of build '{}'...", build.getVersion());
							artifactStorage.cleanupArtifacts(build, ((ReserveArtifactsByDays) strategy).getCleanupPatterns());
							lastCleanupId = build.getId();
						}
					}
					// The marker is rewritten even when no build was cleaned, in which case it
					// keeps the same id.
					FileUtils.writeFile(lastCleanupBuildFile, String.valueOf(lastCleanupId));
				}
				Thread.yield();
			} catch (Exception e) {
				logger.error("Error cleaning up artifacts of configuration '" + configuration.getPathName() + "'.", e);
			} finally {
				Context.pop();
			}
		}
	}

}
