package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.ResourceAccessManager;
import com.welremex.quickbuild.entitymanager.ResourceManager;
import com.welremex.quickbuild.model.Resource;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultResourceManager extends AbstractEntityManager<Resource> implements ResourceManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultResourceManager.class);
	
	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private ResourceAccessManager resourceAccessManager;
	
	@Override
	@SessionAware
	public Resource get(String name) {
		Query query = getSession().createQuery("from Resource where name=:name");
		query.setParameter("name", name);
		return (Resource) query.uniqueResult();
	}

	@Override
	@SessionAware(transactional=true)
	public void save(final Resource resource) {
		super.save(resource);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.resourceSaved(resource);
			}
			
		});
	}

	/**
	 * Resources are referenced by id everywhere they are stored, and the cache is keyed by id, so
	 * a rename only needs the save; the old name is logged.
	 */
	@Override
	@SessionAware(transactional=true)
	public void save(Resource resource, String oldName) {
		if (oldName != null && !oldName.equals(resource.getName()))
			logger.info("Renaming resource '{}' to '{}'...", oldName, resource.getName());
		save(resource);
	}

	/**
	 * Access records of the resource go first, as they refer to it.
	 */
	@Override
	@SessionAware(transactional=true)
	public void delete(Resource resourceToDelete) {
		// Work on the instance of this session: queries below load the entity through its
		// references, and a detached copy of it could then not be deleted.
		final Resource resource = getSession().contains(resourceToDelete)? resourceToDelete: load(resourceToDelete.getId());
		resourceAccessManager.deleteBy(resource);
		super.delete(resource);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.resourceRemoved(resource.getId());
			}
			
		});
	}

}
