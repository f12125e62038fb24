/*
 * Stores and serves dashboards over REST at /dashboards. Listing is admin-only. Reading needs the
 * access that isAuthorized computes from ownership and user or group shares. Saving also needs a
 * signed-in user and, for an existing dashboard, ownership or admin rights through canOverwrite.
 * Deleting needs ownership or admin rights.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.DashboardManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.GroupShare;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.model.UserShare;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/dashboards")
public class DashboardResource {

	@GET
	public Collection<Dashboard> list() {
		if (SecurityHelper.isAdmin()) {
			return DashboardManager.instance.getAll();
		} else {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}
	
	@POST
	public Long save(Dashboard dashboard) {
		// isAuthorized checks the submitted dashboard, with its owner and shares as sent, while
		// canOverwrite checks the stored owner. A new dashboard has a null id and so passes
		// canOverwrite.
		if (isAuthorized(dashboard) && Context.getUser() != null && canOverwrite(dashboard.getId())) {
			BeanUtils.validate(dashboard);
			DashboardManager.instance.save(dashboard);
			return dashboard.getId();
		} else {
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));
		}
	}

	private boolean canOverwrite(Long id) {
		if (id == null || SecurityHelper.isAdmin())
			return true;
		Dashboard existing = DashboardManager.instance.load(id);
		return existing.getUser().equals(Context.getUser());
	}

	/**
	 * Grants access to admins, to the owner, to users named in a user share and to members of any
	 * shared group. An anonymous caller counts as a member of the group named "anonymous" when
	 * that group exists. A group share with a null group grants access to every caller.
	 */
	private boolean isAuthorized(Dashboard dashboard) {
		User currentUser = Context.getUser();
		boolean authorized = SecurityHelper.isAdmin() || dashboard.getUser().equals(currentUser);
		if (!authorized) {
			for (UserShare share: dashboard.getUserShares()) {
				if (share.getUser().equals(Context.getUser())) {
					authorized = true;
					break;
				}
			}
		}
		if (!authorized) {
			Set<Group> groups = new HashSet<Group>();
			if (currentUser != null) {
				for (Membership membership: currentUser.getMemberships()) 
					groups.add(membership.getGroup());
			} else {
				Group group = GroupManager.instance.get("anonymous");
				if (group != null)
					groups.add(group);
			}
			
			for (GroupShare share: dashboard.getGroupShares()) {
				if (share.getGroup() == null || groups.contains(share.getGroup()) ) {
					authorized = true;
					break;
				} 
			}
		}
		return authorized;
	}
	
	@GET
	@Path("/{id}")
	public Dashboard get(@PathParam("id")Long id) {
		Dashboard dashboard = DashboardManager.instance.load(id);
		if (isAuthorized(dashboard)) {
			return dashboard;
		} else {
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));
		}
	}
	
	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id")Long id) {
		Dashboard dashboard = DashboardManager.instance.load(id);
		// Shares do not allow deletion: only the owner or an admin may delete.
		if (SecurityHelper.isAdmin() || dashboard.getUser().equals(Context.getUser())) { 
			DashboardManager.instance.delete(dashboard);
		} else {
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));
		}
	}
}
