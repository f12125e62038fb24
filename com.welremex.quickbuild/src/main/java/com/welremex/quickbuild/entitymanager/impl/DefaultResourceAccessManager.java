/*
 * Records which configurations used which resources, removes those records in bulk by
 * configuration or by resource, and merges each new access into the row already kept for its pair.
 * saveOrUpdate finds the row by configuration and resource, copies steps, time and duration onto
 * it when it is a different object, saves whichever row results, and tells the cache manager about
 * that row only once the transaction has committed.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.ResourceAccessManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.model.ResourceAccess;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.Query;

/**
 * Keeps at most one access row per configuration and resource: the latest build's use of the
 * resource.
 */
@Singleton
public class DefaultResourceAccessManager extends AbstractEntityManager<ResourceAccess> implements ResourceAccessManager {

	@Inject
	private CacheManager cacheManager;
	
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void deleteBy(Configuration usedBy) {
		// Each matching row is deleted through the inherited delete; with no rows nothing happens.
		Query query = getSession().createQuery("from ResourceAccess where configuration=:configuration");
		query.setParameter("configuration", usedBy);
		for (ResourceAccess access: (List<ResourceAccess>) query.list())
			delete(access);
	}

	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void deleteBy(Resource resource) {
		Query query = getSession().createQuery("from ResourceAccess where resource=:resource");
		query.setParameter("resource", resource);
		for (ResourceAccess access: (List<ResourceAccess>) query.list())
			delete(access);
	}

	/**
	 * Saves the access, or copies it onto the row already kept for the same configuration and
	 * resource. The cache learns the resource's last access time after commit.
	 */
	@Override
	@SessionAware(transactional=true)
	public void saveOrUpdate(ResourceAccess access) {
		Query query = getSession().createQuery("from ResourceAccess where configuration=:configuration "
				+ "and resource=:resource");
		query.setParameter("configuration", access.getConfiguration());
		query.setParameter("resource", access.getResource());
		// Relies on the one-row-per-pair rule: if two rows matched, uniqueResult would throw.
		ResourceAccess existing = (ResourceAccess) query.uniqueResult();
		final ResourceAccess saved;
		// Null means a first access for the pair; the same object means the caller passed the kept
		// row itself, which is saved as is.
		if (existing != null && existing != access) {
			existing.setSteps(new ArrayList<>(access.getSteps()));
			existing.setWhen(access.getWhen());
			existing.setDuration(access.getDuration());
			saved = existing;
		} else {
			saved = access;
		}
		save(saved);
		// The callback sees the row chosen above; after a rollback the cache is not told.
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.resourceUsageSaved(saved);
			}
			
		});
	}

}
