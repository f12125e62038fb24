/*
 * Replaces the authorization set of a group or of a configuration, adding this to the usual entity
 * operations. Guice binds it to DefaultAuthorizationManager and the interface exposes one shared
 * instance.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultAuthorizationManager;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;

import java.util.Collection;

@ImplementedBy(DefaultAuthorizationManager.class)
public interface AuthorizationManager extends EntityManager<Authorization> {
	
	/**
	 * Resolved through Quickbuild.getInstance when the interface is first initialised, which
	 * happens on the first access to this field.
	 */
	AuthorizationManager instance = Quickbuild.getInstance(AuthorizationManager.class);

	@ScriptApi("Authorize specified authorizations to specified group. Existing authorizations of the group will be removed.")
	void authorize(Group group, Collection<Authorization> authorizations);

	@ScriptApi("Authorize specified authorizations to specified configuration. Existing authorizations of the configuration will be removed.")
	void authorize(Configuration configuration, Collection<Authorization> authorizations);
	
}
