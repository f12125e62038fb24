/*
 * Manages memberships linking users and groups under /memberships through the shared
 * MembershipManager instance. Listing can also go through UserManager or GroupManager to read one
 * user's or one group's memberships. Every method throws AccessDeniedException unless the caller
 * is an administrator.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.MembershipManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.Membership;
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

@Path("/memberships")
public class MembershipResource {
	
	@GET
	public Collection<Membership> list(@QueryParam("user_id") Long userId, @QueryParam("group_id") Long groupId) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		Collection<Membership> memberships;
		
		// user_id takes precedence over group_id, and with neither set every membership is listed.
		// For ?user_id=3&group_id=7, only user 3's memberships come back.
		if (userId != null) {
			memberships = UserManager.instance.load(userId).getMemberships();
		} else if (groupId != null) {
			memberships = GroupManager.instance.load(groupId).getMemberships();
		} else {
			memberships = MembershipManager.instance.getAll();
		}
		
		return memberships;
	}
	
	@POST
	public Long save(Membership membership) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		// Validation runs before saving so an invalid membership is not persisted. The returned id
		// is read after the save.
		BeanUtils.validate(membership);
		
		MembershipManager.instance.save(membership);
		
		return membership.getId();
	}
	
	@Path("/{id}")
	@GET
	public Membership get(@PathParam("id") Long id) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		return MembershipManager.instance.load(id);
	}

	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") Long id) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		// The membership is loaded by id first and the loaded entity is passed to delete.
		MembershipManager.instance.delete(MembershipManager.instance.load(id));
	}
}
