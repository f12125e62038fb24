/*
 * Builds a panel whose build list is recomputed from the database each time its model loads rather
 * than held between requests. Only the root's id is captured, and each load reloads that
 * configuration, walks it and its descendants, and keeps each latest build with FAILED status the
 * current user may see. The result lists the root's build first, then descendants in the order
 * getDescendents returns them.
 */
package com.welremex.quickbuild.plugin.basis.web;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.build.BuildListPanel;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Lists configurations under a tree root (all configurations if the root is null) whose latest
 * build failed, limited to the configurations the current user may access.
 */
@SuppressWarnings("serial")
public class FailedBuildsPanel extends Panel {

	public FailedBuildsPanel(String id, Configuration root) {
		super(id);
		
		// Capturing a Long rather than the Configuration keeps the entity out of the panel's
		// state, so each load sees fresh data.
		final Long rootId = root != null? root.getId(): Configuration.ROOT_ID;
		
		add(new BuildListPanel("builds", new LoadableDetachableModel<List<Build>>() {

			@Override
			protected List<Build> load() {
				Configuration root = ConfigurationManager.instance.load(rootId);
				List<Configuration> configurations = new ArrayList<Configuration>();
				configurations.add(root);
				configurations.addAll(root.getDescendents());
				
				List<Build> builds = new ArrayList<Build>();
				for (Configuration each: configurations) {
					// Permission is checked per configuration, so a visible child still appears
					// even when its parent is hidden.
					if (SecurityHelper.hasPermission(Context.getUser(), each)) {
						Build latestBuild = each.getLatestBuild();
						// Configurations that have never built return null here and are skipped.
						if (latestBuild != null && latestBuild.getStatus() == Build.Status.FAILED)
							builds.add(latestBuild);
					}
				}
				return builds;
			}
			
		}));
	}

}
