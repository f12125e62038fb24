/*
 * Manages user groups: lookup by name, copying, listing names, saving with rename handling,
 * deletion, and collecting members' email addresses. Saving and deleting register transaction
 * callbacks that update the cache manager only after commit. When a group is renamed, the cache
 * manager supplies the ids of configurations whose promotion conditions name the old group, and
 * the recursive renameGroup overloads rewrite those names through nested And/Or conditions before
 * the promotions are saved. Deleting removes memberships, dashboard shares and authorizations
 * first, then the group.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.GroupShareManager;
import com.welremex.quickbuild.entitymanager.MembershipManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.GroupShare;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.setting.configuration.promotion.AndPromoteCondition;
import com.welremex.quickbuild.setting.configuration.promotion.GroupPromoteCondition;
import com.welremex.quickbuild.setting.configuration.promotion.OrPromoteCondition;
import com.welremex.quickbuild.setting.configuration.promotion.PromoteCondition;
import com.welremex.quickbuild.setting.configuration.promotion.PromoteConditionCriteria;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.AutoPromoteCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

@Singleton
public class DefaultGroupManager extends AbstractEntityManager<Group> implements GroupManager {

	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private MembershipManager membershipManager;
	
	@Inject
	private GroupShareManager groupShareManager;
	
	@Inject
	private ConfigurationManager configurationManager;
	
	@Override
	@SessionAware
	public Group get(String name) {
		// uniqueResult returns null for an unknown name and throws if two groups share one.
		Query query = getSession().createQuery("from Group where name=:name");
		query.setParameter("name", name);
		return (Group) query.uniqueResult();
	}

	/**
	 * The copy has no id and is not saved. It keeps the source's settings, and its authorizations
	 * and memberships are unsaved copies bound to the new group, so saving the copy through the
	 * group editor grants it the same access and members.
	 */
	@Override
	public Group copyAsNew(Group group) {
		// The copy's access flags mirror the source one by one; a flag added to Group but not set
		// here would not be carried over to copies.
		Group newGroup = new Group();
		newGroup.setName(group.getName());
		newGroup.setDescription(group.getDescription());
		newGroup.setAdmin(group.isAdmin());
		newGroup.setRestAccessAllowed(group.isRestAccessAllowed());
		newGroup.setQueueAccessAllowed(group.isQueueAccessAllowed());
		newGroup.setGridAccessAllowed(group.isGridAccessAllowed());
		newGroup.setCanManageBuildGrid(group.isCanManageBuildGrid());
		newGroup.setNodeAttributesAllowed(group.isNodeAttributesAllowed());
		newGroup.setCanEditNodeAttributes(group.isCanEditNodeAttributes());
		newGroup.setSystemLogAllowed(group.isSystemLogAllowed());
		newGroup.setExpandAllAllowed(group.isExpandAllAllowed());
		newGroup.setAgentAllowed(group.isAgentAllowed());
		newGroup.setScriptAllowed(group.isScriptAllowed());
		newGroup.setShareDashboardAllowed(group.isShareDashboardAllowed());
		newGroup.setViewAlertsAllowed(group.isViewAlertsAllowed());
		newGroup.setResolveAlertsAllowed(group.isResolveAlertsAllowed());
		newGroup.setForceHttps(group.isForceHttps());
		newGroup.setCanDownloadBuildAgent(group.isCanDownloadBuildAgent());
		
		// Each plugin setting document is copied through an XML round trip, so the copy's settings
		// can change without touching the source's.
		HashMap<String, VersionedDocument> pluginSettingDOMs = new HashMap<>();
		for (Map.Entry<String, VersionedDocument> entry: group.getPluginSettingDOMs().entrySet())
			pluginSettingDOMs.put(entry.getKey(), VersionedDocument.fromXML(entry.getValue().toXML()));
		newGroup.setPluginSettingDOMs(pluginSettingDOMs);
		
		for (Authorization authorization: group.getAuthorizations()) {
			Authorization newAuthorization = new Authorization();
			newAuthorization.setGroup(newGroup);
			newAuthorization.setConfiguration(authorization.getConfiguration());
			// Permissions get a fresh list; configurations and users are the same referenced
			// objects, not copies.
			newAuthorization.setPermissions(new ArrayList<>(authorization.getPermissions()));
			newGroup.getAuthorizations().add(newAuthorization);
		}
		
		for (Membership membership: group.getMemberships()) {
			Membership newMembership = new Membership();
			newMembership.setGroup(newGroup);
			newMembership.setUser(membership.getUser());
			newMembership.setAssignedLocally(membership.isAssignedLocally());
			newGroup.getMemberships().add(newMembership);
		}
		return newGroup;
	}

	@SuppressWarnings("unchecked")
	@Override
	@SessionAware
	public List<String> getGroupNames() {
		// Only the name column is selected, in name order, so no Group entity is loaded.
		return getSession().createQuery("select name from Group order by name").list();
	}

	@Override
	@SessionAware(transactional=true)
	public void save(final Group group) {
		super.save(group);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.groupSaved(group);
			}
			
		});
	}

	/**
	 * When the name changed, promotion conditions of configurations naming the old group are
	 * changed to name the new one.
	 */
	@Override
	@SessionAware(transactional=true)
	public void save(Group group, String oldName) {
		save(group);
		// A null oldName or an unchanged name skips the promotion rewrite, as for a new group or
		// one saved without renaming.
		if (oldName != null && !oldName.equals(group.getName())) {
			// The cache manager supplies ids of configurations whose promotions name oldName; each
			// is loaded and every promotion's manual and automatic condition is checked.
			for (Long configurationId: cacheManager.getConfigurationsReferencingGroup(oldName)) {
				Configuration configuration = configurationManager.load(configurationId);
				boolean renamed = false;
				for (Promotion promotion: configuration.getPromotions()) {
					// The call sits in the if, not in a short-circuit expression, so both
					// conditions of every promotion are rewritten even after an earlier one
					// already set renamed.
					if (renameGroup(promotion.getCondition(), oldName, group.getName()))
						renamed = true;
					if (renameGroup(promotion.getAutoPromoteCondition(), oldName, group.getName()))
						renamed = true;
				}
				// Promotions are saved only for configurations whose conditions actually changed.
				if (renamed)
					configurationManager.savePromotions(configuration);
			}
		}
	}
	
	/**
	 * Walks a manual promotion condition: a group condition has its names rewritten, and And/Or
	 * conditions recurse into each criterion's condition; a null or any other condition type is
	 * left alone and yields false. Returns true if any nested name changed.
	 */
	private boolean renameGroup(PromoteCondition condition, String oldName, String newName) {
		boolean renamed = false;
		if (condition instanceof GroupPromoteCondition) {
			renamed = renameGroup(((GroupPromoteCondition) condition).getGroupNames(), oldName, newName);
		} else if (condition instanceof AndPromoteCondition) {
			for (PromoteConditionCriteria criteria: ((AndPromoteCondition) condition).getCriterias()) {
				if (renameGroup(criteria.getCriteria(), oldName, newName))
					renamed = true;
			}
		} else if (condition instanceof OrPromoteCondition) {
			for (PromoteConditionCriteria criteria: ((OrPromoteCondition) condition).getCriterias()) {
				if (renameGroup(criteria.getCriteria(), oldName, newName))
					renamed = true;
			}
		}
		return renamed;
	}
	
	/**
	 * Same walk as the overload above, over the automatic promotion condition classes, which share
	 * the simple class names but live in their own package and so must be written fully qualified.
	 */
	private boolean renameGroup(AutoPromoteCondition condition, String oldName, String newName) {
		boolean renamed = false;
		if (condition instanceof com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.GroupPromoteCondition) {
			renamed = renameGroup(((com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.GroupPromoteCondition) condition)
					.getGroupNames(), oldName, newName);
		} else if (condition instanceof com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.AndPromoteCondition) {
			for (com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.PromoteConditionCriteria criteria: 
					((com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.AndPromoteCondition) condition).getCriterias()) {
				if (renameGroup(criteria.getCriteria(), oldName, newName))
					renamed = true;
			}
		} else if (condition instanceof com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.OrPromoteCondition) {
			for (com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.PromoteConditionCriteria criteria: 
					((com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.OrPromoteCondition) condition).getCriterias()) {
				if (renameGroup(criteria.getCriteria(), oldName, newName))
					renamed = true;
			}
		}
		return renamed;
	}
	
	/**
	 * Replaces the first occurrence of oldName in place, or removes it when newName is already
	 * listed so the list holds no duplicate. For example, renaming dev to ops in [dev, qa] gives
	 * [ops, qa], while renaming dev to qa gives [qa]. Returns true in both cases and false when
	 * oldName is absent.
	 */
	private boolean renameGroup(List<String> groupNames, String oldName, String newName) {
		int index = groupNames.indexOf(oldName);
		if (index != -1) {
			if (groupNames.contains(newName))
				groupNames.remove(index);
			else
				groupNames.set(index, newName);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Memberships, authorizations and dashboard shares of the group go before the group itself.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void delete(Group groupToDelete) {
		// Work on the instance of this session: queries below load the entity through its
		// references, and a detached copy of it could then not be deleted.
		final Group group = getSession().contains(groupToDelete)? groupToDelete: load(groupToDelete.getId());
		// Memberships go through the membership manager and dashboard shares through the share
		// manager, while authorizations below are deleted straight from the session.
		for (Membership membership: membershipManager.getMemberships(group))
			membershipManager.delete(membership);
		
		Query query = getSession().createQuery("from GroupShare where group=:group");
		query.setParameter("group", group);
		for (GroupShare share: (List<GroupShare>) query.list())
			groupShareManager.delete(share);
		
		query = getSession().createQuery("from Authorization where group=:group");
		query.setParameter("group", group);
		// Authorization ids are gathered while deleting so the after-commit callback can tell the
		// cache which authorizations are gone.
		final List<Long> authorizationIds = new ArrayList<>();
		for (Authorization authorization: (List<Authorization>) query.list()) {
			authorizationIds.add(authorization.getId());
			getSession().delete(authorization);
		}
		
		// The group goes last, after every row found here that refers to it has been deleted.
		super.delete(group);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				// On commit the cache drops each deleted authorization and then the group; on
				// rollback nothing changes.
				if (status == Status.STATUS_COMMITTED) {
					for (Long authorizationId: authorizationIds)
						cacheManager.authorizationRemoved(authorizationId);
					cacheManager.groupRemoved(group.getId());
				}
			}
			
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	@SessionAware
	public List<String> getMemberEmails(String groupName) {
		// The query joins each membership to its user and group, so one email is returned per
		// membership of the named group.
		Query query = getSession().createQuery("select membership.user.email from Membership membership "
				+ "where membership.group.name=:groupName");
		query.setParameter("groupName", groupName);
		List<String> emails = new ArrayList<>();
		for (String email: (List<String>) query.list()) {
			// Users with a null, empty or whitespace-only email are skipped, so the result may be
			// shorter than the member count or empty.
			if (StringUtils.isNotBlank(email))
				emails.add(email);
		}
		return emails;
	}

}
