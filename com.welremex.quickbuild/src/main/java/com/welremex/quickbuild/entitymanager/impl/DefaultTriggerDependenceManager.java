/*
 * Stores trigger dependences, each linking a dependent configuration to a dependency, and mirrors
 * saves and deletions into the cache manager through callbacks that run only after the transaction
 * commits. The two queries read the same rows from either side.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.TriggerDependenceManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.TriggerDependence;

import java.util.List;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.Query;

@Singleton
public class DefaultTriggerDependenceManager extends AbstractEntityManager<TriggerDependence> 
		implements TriggerDependenceManager {

	@Inject
	private CacheManager cacheManager;
	
	@Override
	@SessionAware(transactional=true)
	public void save(final TriggerDependence dependence) {
		super.save(dependence);
		// Registered after super.save, so a rolled-back save never reaches the cache.
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.triggerDependenceSaved(dependence);
			}
			
		});
	}

	@Override
	@SessionAware(transactional=true)
	public void delete(final TriggerDependence dependence) {
		super.delete(dependence);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				// Only the id is passed, so the cache drops its entry by id.
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.triggerDependenceRemoved(dependence.getId());
			}
			
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	@SessionAware
	public List<TriggerDependence> getDependents(Configuration dependency) {
		// Rows whose dependency is this configuration, that is, the configurations that depend on
		// it; an empty list when there are none.
		Query query = getSession().createQuery("from TriggerDependence where dependency=:dependency");
		query.setParameter("dependency", dependency);
		return query.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	@SessionAware
	public List<TriggerDependence> getDependencies(Configuration dependent) {
		// The reverse lookup: rows naming this configuration as dependent, giving what it depends
		// on.
		Query query = getSession().createQuery("from TriggerDependence where dependent=:dependent");
		query.setParameter("dependent", dependent);
		return query.list();
	}

}
