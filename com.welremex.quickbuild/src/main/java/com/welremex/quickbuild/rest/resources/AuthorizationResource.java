/*
 * Lets admins list, fetch, save and delete authorization records over REST. Each endpoint checks
 * admin rights and delegates to the authorization, configuration and group managers.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.AuthorizationManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;

import java.util.Collection;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Path("/authorizations")
public class AuthorizationResource {

	@GET
	public Collection<Authorization> list(
			@QueryParam("configuration_id") Long configurationId, 
			@QueryParam("group_id") Long groupId) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		Collection<Authorization> authorizations;
		// configuration_id takes precedence when both ids are given. With neither, every
		// authorization is returned.
		if (configurationId != null) 
			authorizations = ConfigurationManager.instance.get(configurationId).getAuthorizations();
		else if (groupId != null)
			authorizations = GroupManager.instance.get(groupId).getAuthorizations();
		else 
			authorizations = Quickbuild.getInstance(AuthorizationManager.class).getAll();
		return authorizations;
	}

	@POST
	public Long save(Authorization authorization) {
		// Validation runs before the admin check, so an invalid body fails validation even for a
		// non-admin caller.
		BeanUtils.validate(authorization);
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		Quickbuild.getInstance(AuthorizationManager.class).save(authorization);
		// Returns the id the entity holds after saving, so a caller that posted a new record
		// learns its id.
		return authorization.getId();
	}
	
	@Path("/{id}")
	@GET
	public Authorization get(@PathParam("id") Long id) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		return Quickbuild.getInstance(AuthorizationManager.class).load(id);
	}
	
	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") Long id) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		// The record is loaded by id and then passed to delete, so deletion acts on the loaded
		// entity.
		Authorization authorization = AuthorizationManager.instance.load(id);
		AuthorizationManager.instance.delete(authorization);
	}
}
