/*
 * Keeps the shares of dashboards with groups, where a share without a group means all users, and
 * keeps the cache manager in step. Saves and deletes go through the inherited entity methods and
 * then register a transaction callback, so the cache hears of a change only after commit and a
 * rollback leaves it untouched. share() reconciles a dashboard's stored shares with a requested
 * group set through these same save and delete methods, so each change it makes also reaches the
 * cache.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.GroupShareManager;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.GroupShare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.Query;

/**
 * A share with a null group shares the dashboard with all users.
 */
@Singleton
public class DefaultGroupShareManager extends AbstractEntityManager<GroupShare> implements GroupShareManager {

	@Inject
	private CacheManager cacheManager;
	
	@Override
	@SessionAware(transactional=true)
	public void save(final GroupShare share) {
		super.save(share);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.groupShareSaved(share);
			}
			
		});
	}

	@Override
	@SessionAware(transactional=true)
	public void delete(final GroupShare share) {
		super.delete(share);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.groupShareRemoved(share.getId());
			}
			
		});
	}

	/**
	 * Makes the dashboard shared with exactly the given groups (a null group standing for all
	 * users): shares with other groups are deleted and missing ones created.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void share(Dashboard dashboard, Collection<Group> groups) {
		List<Long> groupIds = new ArrayList<>();
		for (Group group: groups)
			groupIds.add(group != null? group.getId(): null);
		
		Query query = getSession().createQuery("from GroupShare where dashboard=:dashboard");
		query.setParameter("dashboard", dashboard);
		List<Long> sharedGroupIds = new ArrayList<>();
		for (GroupShare share: (List<GroupShare>) query.list()) {
			Long groupId = share.getGroup() != null? share.getGroup().getId(): null;
			// A share is kept only the first time its group id is seen among the requested ids, so
			// a second share for the same group is deleted too. For example, with stored shares
			// for groups 1, 1 and 3 and groups 1 and 2 requested, the first share of 1 is kept,
			// the second one and the share of 3 are deleted, and a share for 2 is created below.
			if (groupIds.contains(groupId) && !sharedGroupIds.contains(groupId))
				sharedGroupIds.add(groupId);
			else
				delete(share);
		}
		
		for (Group group: groups) {
			Long groupId = group != null? group.getId(): null;
			if (!sharedGroupIds.contains(groupId)) {
				GroupShare share = new GroupShare();
				share.setDashboard(dashboard);
				share.setGroup(group);
				save(share);
				// Recording the id means a group listed twice in groups gets only one new share.
				sharedGroupIds.add(groupId);
			}
		}
	}

	/**
	 * With a null group, returns the shares with all users.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware
	public Collection<GroupShare> getGroupShares(Group group) {
		Query query;
		// Null needs its own query because in HQL, as in SQL, an = comparison with a null
		// parameter matches no rows.
		if (group != null) {
			query = getSession().createQuery("from GroupShare where group=:group");
			query.setParameter("group", group);
		} else {
			query = getSession().createQuery("from GroupShare where group is null");
		}
		return query.list();
	}

}
