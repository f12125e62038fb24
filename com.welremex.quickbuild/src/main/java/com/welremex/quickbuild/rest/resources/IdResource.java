/*
 * Resolves a name or path given as a query parameter to the numeric id of the matching entity
 * under /ids. Only the first non-null parameter is used, in the fixed order user, group, cloud
 * profile, configuration, build, request, resource, dashboard. A name with no match yields null
 * through getId, and a request with none of these parameters throws IllegalArgumentException.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.DashboardManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.ResourceManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.model.User;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.StringUtils;

@Path("/ids")
public class IdResource {
	@GET
	public Long get(@QueryParam("user_name") String userName, 
			@QueryParam("group_name") String groupName, 
			@QueryParam("cloud_profile_name") String cloudProfileName, 
			@QueryParam("configuration_path") String configurationPath, 
			@QueryParam("build_name") String buildName, 
			@QueryParam("request_id") String requestId,
			@QueryParam("resource_name") String resourceName,
			@QueryParam("dashboard_fqn") String dashboardFQN) {
		if (userName != null)
			return getId(UserManager.instance.get(userName));
		else if (groupName != null) 
			return getId(GroupManager.instance.get(groupName)); 
		else if (cloudProfileName != null)
			return getId(CloudProfileManager.instance.get(cloudProfileName));
		else if (configurationPath != null)
			return getId(ConfigurationManager.instance.get(configurationPath));
		else if (buildName != null)
			return getId(BuildManager.instance.get(buildName));
		else if (requestId != null)
			return BuildEngine.instance.getBuildId(requestId, null);
		else if (resourceName != null)
			return getId(ResourceManager.instance.get(resourceName));
		else if (dashboardFQN != null) {
			// A dashboard FQN is the owning user's id, a dot, then the dashboard name. For
			// "12.Main", user 12 is loaded and the dashboard named "Main" is looked up; for
			// "12.a.b" the name is "a.b", since only the first dot splits. Text before the dot
			// that is not a number makes Long.valueOf throw NumberFormatException.
			Long userId = Long.valueOf(StringUtils.substringBefore(dashboardFQN, "."));
			User user = UserManager.instance.load(userId);
			String dashboardName = StringUtils.substringAfter(dashboardFQN, ".");
			return getId(DashboardManager.instance.get(user, dashboardName));
		}
		else 
			throw new IllegalArgumentException();
	}
	
	/**
	 * Maps a missing entity to null instead of failing, so an unknown name gives a null id.
	 */
	private Long getId(AbstractEntity entity) {
		if (entity != null)
			return entity.getId();
		else
			return null;
	}
}
