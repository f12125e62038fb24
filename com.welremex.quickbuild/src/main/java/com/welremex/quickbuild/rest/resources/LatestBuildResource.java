/*
 * Reports the most recent build of configurations under /latest_builds, reading configurations,
 * their children or descendants, and latest builds from the shared CacheManager. query gathers the
 * latest builds under a parent configuration, or under the root when no parent is given. For
 * non-administrators it then requires permission on the configuration of each returned build. get
 * does the same for a single configuration id.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.Validate;

@Path("/latest_builds")
public class LatestBuildResource {
	
	@GET
	public List<Build> query(@QueryParam("parent_configuration_id") Long parentConfigurationId, 
			@QueryParam("recursive") boolean recursive) {
		List<Build> latestBuilds = new ArrayList<Build>();
		// With a parent id, only its children or descendants are examined, not the parent itself.
		// Without one, the root is added to its own list, so the root's latest build is also
		// included.
		if (parentConfigurationId != null) {
			Configuration configuration = CacheManager.instance.getConfiguration(parentConfigurationId);
			// Validate.notNull throws IllegalArgumentException when the id matches no cached
			// configuration.
			Validate.notNull(configuration);
			List<Configuration> children;
			if (recursive)
				children = CacheManager.instance.getDescendents(configuration.getId());
			else
				children = CacheManager.instance.getChildren(configuration.getId());
			for (Configuration child: children) {
				Build latestBuild = CacheManager.instance.getLatestBuild(child.getId());
				// Configurations with no latest build are skipped, so the result can be shorter
				// than the configuration list, or empty.
				if (latestBuild != null)
					latestBuilds.add(latestBuild);
			}
		} else {
			Configuration root = CacheManager.instance.getConfiguration(Configuration.ROOT_ID);
			Validate.notNull(root);
			List<Configuration> children;
			if (recursive)
				children = CacheManager.instance.getDescendents(root.getId());
			else
				children = CacheManager.instance.getChildren(root.getId());
			children.add(root);
			
			for (Configuration child: children) {
				Build latestBuild = CacheManager.instance.getLatestBuild(child.getId());
				if (latestBuild != null)
					latestBuilds.add(latestBuild);
			}
		}
		
		if (SecurityHelper.isAdmin())
			return latestBuilds;
		
		// A single configuration without permission fails the whole request; that build is not
		// just filtered out.
		for (Build build: latestBuilds) {
			Configuration configuration = ConfigurationManager.instance.load(build.getConfiguration().getId());
			if (!SecurityHelper.hasPermission(configuration))
				throw new AccessDeniedException("Access denied for builds under configuration '" 
						+ configuration.getPathName() + "'.");
		}
		
		return latestBuilds;
	}

	@Path("/{configuration_id}")
	@GET
	public Build get(@PathParam("configuration_id") Long configurationId) {
		Build latestBuild = CacheManager.instance.getLatestBuild(configurationId);
		// A configuration with no build returns null before any permission check is made.
		if (latestBuild == null) {
			return null;
		} else if (SecurityHelper.isAdmin()) { 
			return latestBuild;
		} else {
			Configuration configuration = ConfigurationManager.instance.load(latestBuild.getConfiguration().getId());
			if (SecurityHelper.hasPermission(configuration))
				return latestBuild;
			else
				throw new AccessDeniedException("Access denied for builds under configuration '" 
						+ configuration.getPathName() + "'.");
		} 
	}
}
