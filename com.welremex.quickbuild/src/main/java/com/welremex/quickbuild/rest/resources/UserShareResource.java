/*
 * Manages dashboard shares, each tied to a dashboard that has an owning user. Shares can be listed
 * by user, by dashboard or all together, and saved, fetched or deleted by id. Access goes to
 * admins or to the owner. A user filter needs the caller to be that user; the dashboard filter,
 * save, get and delete need the caller to own the dashboard involved. The unfiltered list is
 * admin-only.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.DashboardManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.entitymanager.UserShareManager;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.model.UserShare;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;

import java.util.Collection;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Path("/user_shares")
public class UserShareResource {

	@GET
	public Collection<UserShare> list(@QueryParam("user_id") Long userId, 
			@QueryParam("dashboard_id") Long dashboardId) {
		// When both filters are given, user_id wins and dashboard_id is ignored.
		if (userId != null) {
			User user = UserManager.instance.load(userId);
			if (!SecurityHelper.isAdmin() && !user.equals(Context.getUser()))
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

			return user.getShares();
		} else if (dashboardId != null){
			Dashboard dashboard = DashboardManager.instance.load(dashboardId);
			if (!SecurityHelper.isAdmin() && !dashboard.getUser().equals(Context.getUser()))
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

			return dashboard.getUserShares();
		} else {
			if (!SecurityHelper.isAdmin())
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

			return UserShareManager.instance.getAll();
		}
	}

	@POST
	public Long save(UserShare userShare) {
		// Ownership is judged from the dashboard referenced by the submitted share, and this
		// happens before the share is validated.
		if (!SecurityHelper.isAdmin() && !userShare.getDashboard().getUser().equals(Context.getUser()))
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));

		BeanUtils.validate(userShare);

		UserShareManager.instance.save(userShare);
		return userShare.getId();
	}

	@Path("/{id}")
	@GET
	public UserShare get(@PathParam("id") Long id) {
		// The share must be loaded before the check, since its owner is reached through its
		// dashboard.
		UserShare userShare = UserShareManager.instance.load(id);
		if (!SecurityHelper.isAdmin() && !userShare.getDashboard().getUser().equals(Context.getUser()))
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));
		return userShare;
	}

	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") Long id) {
		// As in get, the owner is found through the loaded share's dashboard before anything is
		// deleted.
		UserShare userShare = UserShareManager.instance.load(id);
		if (!SecurityHelper.isAdmin() && !userShare.getDashboard().getUser().equals(Context.getUser()))
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));
		UserShareManager.instance.delete(userShare);
	}

}
