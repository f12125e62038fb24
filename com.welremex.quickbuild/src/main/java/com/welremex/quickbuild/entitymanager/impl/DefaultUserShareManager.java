/*
 * Stores which users share a dashboard and keeps the cache manager in step with the database.
 * share loads the dashboard's existing shares, collects their user ids and saves one new share per
 * user not yet among them; unshare deletes each share matching the dashboard and user. Both go
 * through save and delete, which register a transaction synchronization so the cache hears of a
 * change only once the transaction commits, and a rollback leaves the cache untouched.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.UserShareManager;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.model.UserShare;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.Query;

@Singleton
public class DefaultUserShareManager extends AbstractEntityManager<UserShare> implements UserShareManager {

	@Inject
	private CacheManager cacheManager;
	
	@Override
	@SessionAware(transactional=true)
	public void save(final UserShare share) {
		super.save(share);
		// Registered after the save so the cache learns of the share only on commit; a rolled-back
		// save never reaches the cache.
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.userShareSaved(share);
			}
			
		});
	}

	@Override
	@SessionAware(transactional=true)
	public void delete(final UserShare share) {
		super.delete(share);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.userShareRemoved(share.getId());
			}
			
		});
	}

	/**
	 * Shares the dashboard with each given user not yet sharing it. Existing shares are kept.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void share(Dashboard dashboard, Collection<User> users) {
		Query query = getSession().createQuery("from UserShare where dashboard=:dashboard");
		query.setParameter("dashboard", dashboard);
		Set<Long> sharedUserIds = new HashSet<>();
		for (UserShare share: (List<UserShare>) query.list())
			sharedUserIds.add(share.getUser().getId());
		for (User user: users) {
			// Set.add returns false for an id already present, so with users A, A and B, and A
			// already sharing, only one share is created, for B.
			if (sharedUserIds.add(user.getId())) {
				UserShare share = new UserShare();
				share.setDashboard(dashboard);
				share.setUser(user);
				save(share);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void unshare(Dashboard dashboard, User user) {
		Query query = getSession().createQuery("from UserShare where dashboard=:dashboard and user=:user");
		query.setParameter("dashboard", dashboard);
		query.setParameter("user", user);
		// Deleting through delete rather than the session keeps the cache notification for each
		// share; with no match nothing is deleted.
		for (UserShare share: (List<UserShare>) query.list())
			delete(share);
	}

}
