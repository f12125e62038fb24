/*
 * Serves the links between groups and dashboards under /group_shares. Administrators may do
 * anything. Other users may read, save or delete a share only when the dashboard it points to
 * belongs to them, checked by comparing the dashboard's user with Context.getUser(). Listing every
 * share, or the shares of a group, is reserved to administrators.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.DashboardManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.GroupShareManager;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.GroupShare;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;

import java.util.Collection;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Path("/group_shares")
public class GroupShareResource {
	
	@GET
	public Collection<GroupShare> list(@QueryParam("group_id") Long groupId, 
			@QueryParam("dashboard_id") Long dashboardId) {
		// Query parameters are tried in order: group_id wins over dashboard_id, and with neither
		// set every share is listed. For example, ?group_id=5&dashboard_id=9 returns the shares of
		// group 5 only.
		if (groupId != null) {
			if (!SecurityHelper.isAdmin())
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

			// A group id of 0 asks GroupShareManager for shares with a null group instead of
			// loading a group.
			if (groupId.equals(0L)) 
				return GroupShareManager.instance.getGroupShares(null);
			else {
				Group group = GroupManager.instance.load(groupId);
				return GroupShareManager.instance.getGroupShares(group);
			}
		} else if (dashboardId != null) {
			// The dashboard is loaded before the permission check because the check needs its
			// owner.
			Dashboard dashboard = DashboardManager.instance.load(dashboardId);
			if (!SecurityHelper.isAdmin() && !dashboard.getUser().equals(Context.getUser()))
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
			
			return dashboard.getGroupShares();
		} else {
			if (!SecurityHelper.isAdmin())
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

			return GroupShareManager.instance.getAll();
		}
	}
	
	@POST
	public Long save(GroupShare groupShare) {
		// For non-administrators the dashboard is loaded again through DashboardManager by the id
		// on the posted share. The owner comparison therefore uses the stored dashboard, not the
		// one that came with the request body.
		if (!SecurityHelper.isAdmin()) {
			Dashboard dashboard = DashboardManager.instance.load(groupShare.getDashboard().getId());
			if (!dashboard.getUser().equals(Context.getUser()))
				throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));
		}

		BeanUtils.validate(groupShare);
		
		GroupShareManager.instance.save(groupShare);
		
		return groupShare.getId();
	}
	
	@Path("/{id}")
	@GET
	public GroupShare get(@PathParam("id") Long id) {
		// The share is loaded first so that its dashboard's owner can be compared with the caller
		// before anything is returned.
		GroupShare groupShare = GroupShareManager.instance.load(id);
		if (!SecurityHelper.isAdmin() && !groupShare.getDashboard().getUser().equals(Context.getUser()))
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));
		
		return groupShare;
	}

	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") Long id) {
		// The same owner-or-administrator check as in get runs before the share is deleted.
		GroupShare groupShare = GroupShareManager.instance.load(id);
		if (!SecurityHelper.isAdmin() && !groupShare.getDashboard().getUser().equals(Context.getUser()))
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));

		GroupShareManager.instance.delete(groupShare);
	}
}
