/*
 * Manages named permission sets, whose permission lists may embed other sets by bracketed name,
 * and keeps the cache manager updated after each committed save or delete. Renaming through the
 * two-argument save rewrites every stored reference to the old name, in permission sets and
 * authorizations alike, within the same transaction. checkCircularEmbeddings walks the references
 * depth-first with a path stack and rejects any chain that leads back to the set being edited.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.PermissionSetManager;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.PermissionSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

/**
 * Permission sets are referenced by name, written in brackets, from the permissions of other
 * permission sets and of authorizations, for example "[Developers]".
 */
@Singleton
public class DefaultPermissionSetManager extends AbstractEntityManager<PermissionSet> implements PermissionSetManager {

	@Inject
	private CacheManager cacheManager;
	
	@Override
	@SessionAware
	public PermissionSet get(String name) {
		Query query = getSession().createQuery("from PermissionSet where name=:name");
		query.setParameter("name", name);
		// uniqueResult gives null when no set has the name and throws if more than one does.
		return (PermissionSet) query.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	@Override
	@SessionAware
	public List<String> getPermissionSetNames() {
		return getSession().createQuery("select name from PermissionSet order by name").list();
	}

	@Override
	public PermissionSet copyAsNew(PermissionSet permissionSet) {
		PermissionSet newPermissionSet = new PermissionSet();
		newPermissionSet.setName(permissionSet.getName());
		// The list is copied, so editing the copy's permissions leaves the original's list
		// unchanged. Only the name and the permissions are carried over.
		newPermissionSet.setPermissions(new ArrayList<>(permissionSet.getPermissions()));
		return newPermissionSet;
	}

	@Override
	@SessionAware(transactional=true)
	public void save(final PermissionSet permissionSet) {
		super.save(permissionSet);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.permissionSetSaved(permissionSet);
			}
			
		});
	}

	/**
	 * On a rename, "[oldName]" is replaced with "[newName]" in the permissions of other permission
	 * sets and of authorizations.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void save(PermissionSet permissionSet, String oldName) {
		// The set is saved under its new name before any references are rewritten. A null oldName
		// or an unchanged name skips the rewrite.
		save(permissionSet);
		if (oldName != null && !oldName.equals(permissionSet.getName())) {
			String oldReference = "[" + oldName + "]";
			String newReference = "[" + permissionSet.getName() + "]";
			// Every permission set is scanned, and each changed one goes through save so it also
			// gets its own cache callback.
			for (PermissionSet each: (List<PermissionSet>) getSession().createQuery("from PermissionSet").list()) {
				ArrayList<String> permissions = replaceReference(each.getPermissions(), oldReference, newReference);
				if (permissions != null) {
					each.setPermissions(permissions);
					save(each);
				}
			}
			for (final Authorization authorization: (List<Authorization>) getSession().createQuery("from Authorization").list()) {
				ArrayList<String> permissions = replaceReference(authorization.getPermissions(), oldReference, newReference);
				if (permissions != null) {
					authorization.setPermissions(permissions);
					// Authorizations are saved on the session directly, so the cache callback for
					// each one is registered here by hand.
					getSession().saveOrUpdate(authorization);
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
			}
		}
	}
	
	/**
	 * Returns the permissions with the reference replaced, or null if they do not contain it.
	 * Duplicates resulting from the replacement are dropped.
	 */
	private ArrayList<String> replaceReference(List<String> permissions, String oldReference, String newReference) {
		if (!permissions.contains(oldReference))
			return null;
		// The LinkedHashSet keeps the original order but drops every repeated entry, not only
		// those the replacement creates. Example: renaming Dev to Developers turns [read, [Dev],
		// [Developers]] into [read, [Developers]].
		LinkedHashSet<String> replaced = new LinkedHashSet<>();
		for (String permission: permissions) {
			if (permission.equals(oldReference))
				replaced.add(newReference);
			else
				replaced.add(permission);
		}
		return new ArrayList<>(replaced);
	}

	@Override
	@SessionAware(transactional=true)
	public void delete(final PermissionSet permissionSet) {
		super.delete(permissionSet);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.permissionSetRemoved(permissionSet.getId());
			}
			
		});
	}

	/**
	 * Follows the bracketed references from specified permission set, using its edited
	 * permissions and the stored permissions of the sets it reaches. Throws PermissionSetException
	 * naming the chain if the set is reached again. References to sets that do not exist are
	 * ignored.
	 */
	@Override
	@SessionAware
	public void checkCircularEmbeddings(PermissionSet permissionSet) {
		List<String> path = new ArrayList<>();
		path.add(permissionSet.getName());
		checkCircularEmbeddings(permissionSet.getName(), permissionSet.getPermissions(), path);
	}
	
	private void checkCircularEmbeddings(String rootName, List<String> permissions, List<String> path) {
		for (String permission: permissions) {
			// Only bracketed entries of at least three characters count as references, so "[]" is
			// ignored.
			if (permission.startsWith("[") && permission.endsWith("]") && permission.length() > 2) {
				String embeddedName = permission.substring(1, permission.length()-1);
				// The root is matched by name, so its stored permissions are never read and only
				// the edited ones passed in count. Example: if A embeds B, B embeds C and C embeds
				// A, the path grows A, B, C and the error reads A -> B -> C -> A.
				if (embeddedName.equals(rootName)) {
					path.add(embeddedName);
					throw new PermissionSetException("Circular embedding of permission sets found: " 
							+ StringUtils.join(path, " -> "));
				}
				// A name already on the path closes a loop that does not pass through the root. It
				// is skipped rather than reported, which also stops endless recursion.
				if (path.contains(embeddedName))
					continue;
				PermissionSet embedded = get(embeddedName);
				if (embedded != null) {
					path.add(embeddedName);
					checkCircularEmbeddings(rootName, embedded.getPermissions(), path);
					// Removing the name after the visit keeps path equal to the current chain
					// only, so a set reached by two different branches is walked again from each.
					path.remove(path.size()-1);
				}
			}
		}
	}

}
