/*
 * Persists authorizations that link groups to configurations. Each add, modify and delete writes
 * an audit entry, and CacheManager is updated only after the transaction commits. The two
 * authorize methods bring the authorizations of a group or configuration into line with a desired
 * collection: matching entries get the new permissions, unmatched existing ones are deleted, and
 * missing ones are created.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.AuthorizationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.transaction.Status;
import javax.transaction.Synchronization;

@Singleton
public class DefaultAuthorizationManager extends AbstractEntityManager<Authorization> implements AuthorizationManager {

	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private AuditManager auditManager;
	
	@Override
	@SessionAware(transactional=true)
	public void delete(final Authorization authorization) {
		super.delete(authorization);
		
		// The description reads the configuration and group from the entity itself, so both must
		// still be reachable after super.delete.
		String description = String.format("Authorization deleted (configuration: %s, group: %s)", 
							authorization.getConfiguration().getPathName(), authorization.getGroup().getName());
		
		auditManager.audit("Administration::Authorization", description);
		
		// Runs only on commit, so a rolled-back delete leaves the cached authorization in place.
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.authorizationRemoved(authorization.getId());
			}
			
		});
	}
	
	@Override
	@SessionAware(transactional=true)
	public void save(final Authorization authorization) {
		// isNew selects between an "added" audit and a "modified" audit. Permissions are
		// serialized to XML, and DefaultAuditManager skips the entry when the old and new XML are
		// equal, although the save below still happens.
		if (authorization.isNew()) {
			String description = String.format("Authorization added (configuration: %s, group: %s)", 
					authorization.getConfiguration().getPathName(), authorization.getGroup().getName());
			auditManager.audit("Administration::Authorization", description, 
					VersionedDocument.fromBean(authorization.getPermissions()).toXML(), null);
		} else {
			String description = String.format("Authorization modified (configuration: %s, group: %s)", 
					authorization.getConfiguration().getPathName(), authorization.getGroup().getName());
			
			// Previous permissions come from the cache, which this manager updates only after
			// commit, so it still holds the state before this save; if the authorization is not
			// cached, the audit has no previous content.
			Authorization prevAuthorization = cacheManager.getAuthorization(authorization.getId());
			
			String prevContent;
			if (prevAuthorization != null)
				prevContent = VersionedDocument.fromBean((prevAuthorization.getPermissions())).toXML();
			else
				prevContent = null;
			auditManager.audit("Administration::Authorization", description, 
					VersionedDocument.fromBean(authorization.getPermissions()).toXML(), prevContent);
		}
		
		super.save(authorization);
		
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED)
					cacheManager.authorizationSaved(authorization);
			}
			
		});		
	}

	@Override
	@SessionAware(transactional=true)
	public void authorize(Group group, Collection<Authorization> authorizations) {
		// Matches existing authorizations to desired ones by configuration id. If two desired
		// entries share a configuration, the existing one is saved twice and the permissions of
		// the later entry win. Permissions are copied into a new list so the stored entity does
		// not share the caller's list.
		Iterator<Authorization> it = group.getAuthorizations().iterator();
		while (it.hasNext()) {
			Authorization authorization = it.next();
			boolean found = false;
			for (Authorization newAuthorization: authorizations) {
				if (newAuthorization.getConfiguration().getId().equals(authorization.getConfiguration().getId())) {
					found = true;
					authorization.setPermissions(new ArrayList<>(newAuthorization.getPermissions()));
					save(authorization);
				}
			}
			if (!found) {
				// Removing through the iterator keeps the group's collection in sync and avoids a
				// ConcurrentModificationException while it is being iterated.
				it.remove();
				delete(authorization);
			}
		}
		
		// By now the group holds only the matched authorizations, so this pass creates one for
		// each configuration not yet present. Because each new one is added to the group before
		// the next check, duplicate configurations in the input create only one authorization.
		for (Authorization newAuthorization: authorizations) {
			boolean found = false;
			for (Authorization authorization: group.getAuthorizations()) {
				if (authorization.getConfiguration().getId().equals(newAuthorization.getConfiguration().getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				Authorization authorization = new Authorization();
				authorization.setConfiguration(newAuthorization.getConfiguration());
				authorization.setGroup(group);
				authorization.setPermissions(new ArrayList<>(newAuthorization.getPermissions()));
				group.getAuthorizations().add(authorization);
				save(authorization);
			}
		}
	}

	/**
	 * Mirrors the group variant, matching by group id instead of configuration id, with the same
	 * update, delete and create passes and the same handling of duplicates.
	 */
	@Override
	@SessionAware(transactional=true)
	public void authorize(Configuration configuration, Collection<Authorization> authorizations) {
		Iterator<Authorization> it = configuration.getAuthorizations().iterator();
		while (it.hasNext()) {
			Authorization authorization = it.next();
			boolean found = false;
			for (Authorization newAuthorization: authorizations) {
				if (newAuthorization.getGroup().getId().equals(authorization.getGroup().getId())) {
					found = true;
					authorization.setPermissions(new ArrayList<>(newAuthorization.getPermissions()));
					save(authorization);
				}
			}
			if (!found) {
				it.remove();
				delete(authorization);
			}
		}
		
		for (Authorization newAuthorization: authorizations) {
			boolean found = false;
			for (Authorization authorization: configuration.getAuthorizations()) {
				if (authorization.getGroup().getId().equals(newAuthorization.getGroup().getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				Authorization authorization = new Authorization();
				authorization.setConfiguration(configuration);
				authorization.setGroup(newAuthorization.getGroup());
				authorization.setPermissions(new ArrayList<>(newAuthorization.getPermissions()));
				configuration.getAuthorizations().add(authorization);
				save(authorization);
			}
		}
	}

}
