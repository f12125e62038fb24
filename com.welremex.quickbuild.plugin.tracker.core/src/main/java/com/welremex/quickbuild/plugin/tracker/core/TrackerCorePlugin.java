/*
 * Core tracker plugin that registers the two issue permissions and the REST resource for tracker
 * builds. The permission constants are the names other tracker code checks.
 */
package com.welremex.quickbuild.plugin.tracker.core;

import com.welremex.quickbuild.extensionpoint.PermissionContribution;
import com.welremex.quickbuild.extensionpoint.RestResourceContribution;
import com.welremex.quickbuild.plugin.tracker.core.rest.TrackerBuildsResource;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;

import java.util.HashSet;
import java.util.Set;

public class TrackerCorePlugin extends AbstractPlugin {

	/**
	 * Checked before issue data is shown, both for comment links and for build tabs and summaries.
	 */
	public static final String VIEW_ISSUES_PERMISSION = "VIEW_ISSUES";
	
	public static final String LINK_ISSUES_PERMISSION = "LINK_ISSUES";
	
	public Object[] getExtensions() {
		return new Object[]{
				new PermissionContribution() {
					
					public String[] getPermissions() {
						return new String[]{VIEW_ISSUES_PERMISSION, LINK_ISSUES_PERMISSION};
					}
				},
				new RestResourceContribution() {
					
					public Set<Class<?>> getResourceClasses() {
						Set<Class<?>> classes = new HashSet<Class<?>>();
						classes.add(TrackerBuildsResource.class);
						return classes;
					}
				}
		};
	}
	
	public PluginCategory getCategory() {
		return PluginCategory.TRACKER;
	}
	
}
