/*
 * Exposes cloud profiles over REST at /cloud_profiles. Listing all profiles or loading one by id
 * requires grid access for the current user, while saving and deleting require permission to
 * manage the build grid. Each endpoint checks permission before it calls CloudProfileManager, so a
 * denied caller causes no lookup or write.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;

import java.util.Collection;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/cloud_profiles")
public class CloudProfileResource {
	
	@GET
	public Collection<CloudProfile> list() {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
 
		return CloudProfileManager.instance.getAll();
	}
	
	@POST
	public Long save(CloudProfile profile) {
		if (!SecurityHelper.canManageBuildGrid())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		// Validation runs before the save, so a profile that fails it is never persisted. The id
		// is read after the save, so for a new profile the caller gets the id that the save
		// assigned.
		BeanUtils.validate(profile);
		CloudProfileManager.instance.save(profile);
		return profile.getId();
	}

	@GET
	@Path("/{id}")
	public CloudProfile get(@PathParam("id")Long id) {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
 
		return CloudProfileManager.instance.load(id);
	}
	
	@DELETE
	@Path("/{id}")
	public void delete(@PathParam("id")Long id) {
		if (!SecurityHelper.canManageBuildGrid())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		// The manager's delete takes an entity, so the id is first resolved with load and the
		// loaded profile is then deleted.
		CloudProfileManager.instance.delete(CloudProfileManager.instance.load(id));
	}

}
