/*
 * Finds the build options a user saved for a configuration with a single Hibernate query.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.BuildOptionManager;
import com.welremex.quickbuild.model.BuildOption;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;

import org.hibernate.Query;

@Singleton
public class DefaultBuildOptionManager extends AbstractEntityManager<BuildOption> implements BuildOptionManager {

	/**
	 * Returns the build options the user saved for the configuration, or null if none.
	 */
	@Override
	@SessionAware
	public BuildOption get(User user, Configuration configuration) {
		// Both user and configuration must match; uniqueResult gives null when nothing matches and
		// throws when more than one row does, so each pair may hold at most one row.
		Query query = getSession().createQuery("from BuildOption where user=:user and configuration=:configuration");
		query.setParameter("user", user);
		query.setParameter("configuration", configuration);
		return (BuildOption) query.uniqueResult();
	}

}
