/*
 * Adds a "Shelved Changes" tab to a build, but only when the user may access build changes and the
 * build's publish directory holds at least one shelved change. getTabs takes the build from
 * Context and counts the entries in each per-repository folder of the shelved-changes directory.
 * It counts only folders named after a repository of this build, and it counts under a read lock.
 * The tab it adds shows that count and opens a ShelvedChangesPanel.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildTabContribution;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.wicket.markup.html.panel.Panel;

public class ShelvedChangesBuildTabContribution implements BuildTabContribution {

	private static final long serialVersionUID = 1L;

	@Override
	public int getOrder() {
		return 200;
	}

	@Override
	public List<Tab> getTabs() {
		List<Tab> tabs = new ArrayList<Tab>();
		
		final Build build = Context.getBuild();
		if (SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_CHANGES.name())) {
			File shelvedChangesDir = new File(build.getPublishDir(), PerforceRepository.SHELVED_CHANGES_DIR);
			int numOfChanges = 0;
			// The folder is listed only while its read lock is held, and the finally block
			// releases the lock even when listing throws.
			Lock lock = LockUtils.lockForRead(shelvedChangesDir);
			try {
				if (shelvedChangesDir.exists()) {
					File[] shelvedChangesDirsOfRepos = shelvedChangesDir.listFiles(new FileFilter() {

						@Override
						public boolean accept(File file) {
							// Subdirectories that match no repository of this build are skipped,
							// so they add nothing to the count.
							return build.getRepository(file.getName()) != null;
						}
						
					});
					for (File dir: shelvedChangesDirsOfRepos) 
						numOfChanges += dir.listFiles().length;
				}
			} finally {
				lock.unlock();
			}
			
			// With a zero count no tab is added, so the caller gets an empty list.
			if (numOfChanges != 0) {
				tabs.add(new Tab("Shelved Changes", "Shelved Changes (" + numOfChanges + ")") {
					
					private static final long serialVersionUID = 1L;

					@Override
					public Panel getPanel(String panelId, Map<String, String> params) {
						return new ShelvedChangesPanel(panelId);
					}
					
				});
			}
		}
		return tabs;
	}

}
