package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.PromoteOptionManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.PromoteOption;
import com.welremex.quickbuild.model.User;

import java.util.List;

import org.hibernate.Query;

/**
 * A promote option remembers what a user entered for one promotion of a configuration; it is
 * stored under the promotion name. At most one option of a user and configuration is active: the
 * promotion last chosen, offered first on the build page.
 */
@Singleton
public class DefaultPromoteOptionManager extends AbstractEntityManager<PromoteOption> implements PromoteOptionManager {

	@Override
	@SessionAware
	public PromoteOption get(User user, Configuration config, String promotionName) {
		Query query = getSession().createQuery("from PromoteOption where user=:user and configuration=:configuration "
				+ "and name=:name");
		query.setParameter("user", user);
		query.setParameter("configuration", config);
		query.setParameter("name", promotionName);
		return (PromoteOption) query.uniqueResult();
	}

	@Override
	@SessionAware
	public PromoteOption getActive(User user, Configuration config) {
		Query query = getSession().createQuery("from PromoteOption where user=:user and configuration=:configuration "
				+ "and active=true");
		query.setParameter("user", user);
		query.setParameter("configuration", config);
		query.setMaxResults(1);
		return (PromoteOption) query.uniqueResult();
	}

	/**
	 * Marks the option of specified promotion as the active one, creating the option if the user
	 * has none for it yet, and clears the flag on the user's other options of the configuration.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void setActive(User user, Configuration config, String promotionName) {
		Query query = getSession().createQuery("from PromoteOption where user=:user and configuration=:configuration");
		query.setParameter("user", user);
		query.setParameter("configuration", config);
		boolean found = false;
		for (PromoteOption option: (List<PromoteOption>) query.list()) {
			boolean active = option.getName().equals(promotionName);
			if (active)
				found = true;
			if (option.isActive() != active) {
				option.setActive(active);
				save(option);
			}
		}
		if (!found) {
			PromoteOption option = new PromoteOption();
			option.setUser(user);
			option.setConfiguration(config);
			option.setName(promotionName);
			option.setActive(true);
			save(option);
		}
	}
	
}
