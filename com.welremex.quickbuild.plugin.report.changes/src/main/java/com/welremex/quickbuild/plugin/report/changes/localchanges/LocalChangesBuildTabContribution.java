package com.welremex.quickbuild.plugin.report.changes.localchanges;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildTabContribution;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.wicket.markup.html.panel.Panel;

/**
 * Adds a "Local Changes" tab to the build page of a proof build. The checkout step publishes the
 * uncommitted changes it applied under the build's publish dir as local_change/&lt;repository&gt;/info;
 * the tab lists them per repository and appears only when at least one path was applied and the
 * user may access build changes.
 */
public class LocalChangesBuildTabContribution implements BuildTabContribution {

	private static final long serialVersionUID = 1L;

	public static final String LOCAL_CHANGE_DIR = "local_change";

	@Override
	public int getOrder() {
		return 150;
	}

	@Override
	public List<Tab> getTabs() {
		List<Tab> tabs = new ArrayList<Tab>();
		Build build = Context.getBuild();
		if (build == null || !SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_CHANGES.name()))
			return tabs;

		int count = 0;
		for (LocalChange each : readLocalChanges(build).values())
			count += each.getAddPaths().size() + each.getModifyPaths().size() + each.getDeletePaths().size();

		if (count != 0) {
			tabs.add(new Tab("Local Changes", "Local Changes (" + count + ")") {

				private static final long serialVersionUID = 1L;

				@Override
				public Panel getPanel(String panelId, Map<String, String> params) {
					return new LocalChangesPanel(panelId);
				}

			});
		}
		return tabs;
	}

	/**
	 * The local change of each repository of the build, keyed by repository name in directory order.
	 * Directories that name no repository of the build or hold no info file are skipped.
	 */
	static Map<String, LocalChange> readLocalChanges(Build build) {
		Map<String, LocalChange> changes = new LinkedHashMap<String, LocalChange>();
		File localChangeDir = new File(build.getPublishDir(), LOCAL_CHANGE_DIR);
		Lock lock = LockUtils.lockForRead(localChangeDir);
		try {
			File[] dirs = localChangeDir.listFiles();
			if (dirs == null)
				return changes;
			for (File dir : dirs) {
				File infoFile = new File(dir, "info");
				if (dir.isDirectory() && infoFile.exists() && build.getRepository(dir.getName()) != null)
					changes.put(dir.getName(), BeanUtils.readFile(infoFile, null, LocalChange.class));
			}
		} finally {
			lock.unlock();
		}
		return changes;
	}
}
