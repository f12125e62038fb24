/*
 * Exposes group records under /groups for listing, saving, fetching by id and deleting, each
 * through the shared GroupManager instance. Every method first checks that the caller is an
 * administrator and throws AccessDeniedException otherwise, before any group is read or changed.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;

import java.util.Collection;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/groups")
public class GroupResource {
	
	@GET
	public Collection<Group> list() {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		return GroupManager.instance.getAll();
	}
	
	@POST
	public Long save(Group group) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		// The group bean is validated first, then each of its plugin setting documents, and only
		// then is it saved, so a failing check leaves nothing persisted.
		BeanUtils.validate(group);
		
		for (VersionedDocument dom: group.getPluginSettingDOMs().values())
			dom.validate();
		
		GroupManager.instance.save(group);
		
		// The id is read after saving, so it reflects whatever id the save set on the group.
		return group.getId();
	}
	
	@Path("/{id}")
	@GET
	public Group get(@PathParam("id") Long id) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		return GroupManager.instance.load(id);
	}

	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") Long id) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		// The group is loaded by id first and the loaded entity is handed to delete.
		GroupManager.instance.delete(GroupManager.instance.load(id));
	}
}
