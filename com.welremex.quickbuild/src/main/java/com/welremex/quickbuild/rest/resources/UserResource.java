/*
 * REST endpoints for user accounts. Admins may list and delete users, and may fetch or save any
 * user; other callers may fetch or save only themselves. Saving keeps the stored password when
 * none is sent and validates the user and each plugin setting document. It then either copies the
 * fields onto the user held in the context or saves the submitted object directly. The name and
 * display-name endpoints load a user by id and return one field.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.BeanUtils;

import java.util.Collection;
import java.util.Date;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/users")
public class UserResource {

	@GET
	public Collection<User> list() {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		return UserManager.instance.getAll();
	}

	@POST
	public Long save(User user) {
		// For a non-admin, the submitted user must equal the current user; a null current user
		// never matches.
		if (!SecurityHelper.isAdmin() && !user.equals(Context.getUser()))
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));

		// a password sent back masked is null here (see SecretValueDeserializer): keep the stored one
		if (user.getPassword() == null && user.getId() != null)
			user.setPassword(UserManager.instance.load(user.getId()).getPassword());
		// Validation runs after the password is restored, so it sees the stored password rather
		// than null.
		BeanUtils.validate(user);
		
		for (VersionedDocument dom: user.getPluginSettingDOMs().values())
			dom.validate();

		// A null context user, such as an anonymous caller, always takes the else branch.
		if (Context.getUser() != null && Context.getUser().getId().equals(user.getId())) {
			/* 
			 * Saving the current user: copy the submitted fields onto the user object 
			 * held in the context and save that one
			 */
			Context.getUser().getFavoriteDashboardIds().clear();
			// Clearing and then adding replaces the favourite ids while keeping the context user's
			// own collection object.
			Context.getUser().getFavoriteDashboardIds().addAll(user.getFavoriteDashboardIds());
			Context.getUser().setName(user.getName());
			Context.getUser().setFullName(user.getFullName());
			Context.getUser().setEmail(user.getEmail());
			Context.getUser().setAuthenticator(user.getAuthenticator());
			// After the restore above, this is the stored password whenever the request sent none.
			Context.getUser().setPassword(user.getPassword());
			Context.getUser().setPluginSettingDOMs(user.getPluginSettingDOMs());
			UserManager.instance.save(Context.getUser());			
		} else {
			// A user saved without a last-login time, for example one newly created by an admin,
			// gets the current time.
			if (user.getLastLogin() == null) 
				user.setLastLogin(new Date());
			UserManager.instance.save(user);
		}
		// In the current-user branch the submitted object itself is not saved, but its id equals
		// the context user's id by the check above, so the returned id is the one that was saved.
		return user.getId();
	}

	@Path("/{id}")
	@GET
	public User get(@PathParam("id") Long id) {
		// The user is loaded before the access check because the check compares that loaded user
		// with the current one.
		User user = UserManager.instance.load(id);
		if (!SecurityHelper.isAdmin() && !user.equals(Context.getUser()))
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));

		return user;
	}
	
	@Path("/{id}/name")
	@GET
	public String getName(@PathParam("id") Long id) {
		User user = UserManager.instance.load(id);
		return user.getName();
	}
	
	@Path("/{id}/display_name")
	@GET
	public String getDisplayName(@PathParam("id") Long id) {
		User user = UserManager.instance.load(id);
		return user.getDisplayName();
	}

	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id") Long id) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException("Access denied for user " + User.asString(Context.getUser()));
		UserManager.instance.delete(UserManager.instance.load(id));
	}

}
