package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.DashboardManager;
import com.welremex.quickbuild.entitymanager.MembershipManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.entitymanager.UserShareManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Alarm;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.Subscription;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.model.UserShare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.Query;

@Singleton
public class DefaultUserManager extends AbstractEntityManager<User> implements UserManager {

	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private MembershipManager membershipManager;
	
	@Inject
	private DashboardManager dashboardManager;
	
	@Inject
	private UserShareManager userShareManager;
	
	@Override
	@SessionAware
	public User get(String name) {
		Query query = getSession().createQuery("from User where name=:name");
		query.setParameter("name", name);
		return (User) query.uniqueResult();
	}

	/**
	 * Full names are not unique; the first user found with the name is returned.
	 */
	@Override
	@SessionAware
	public User getByFullName(String fullName) {
		Query query = getSession().createQuery("from User where fullName=:fullName order by id");
		query.setParameter("fullName", fullName);
		query.setMaxResults(1);
		return (User) query.uniqueResult();
	}

	/**
	 * The copy keeps account details, plugin settings, subscriptions and group memberships of the
	 * source user. It has no id, and its memberships are not saved; they show which groups the
	 * copy should join when it is saved. Dashboards, shares and history stay with the source.
	 */
	@Override
	public User copyAsNew(User user) {
		User newUser = new User();
		newUser.setName(user.getName());
		newUser.setFullName(user.getFullName());
		newUser.setEmail(user.getEmail());
		newUser.setAuthenticator(user.getAuthenticator());
		newUser.setSearchFor(user.getSearchFor());
		newUser.setPassword(user.getPassword());
		
		HashMap<String, VersionedDocument> pluginSettingDOMs = new HashMap<>();
		for (Map.Entry<String, VersionedDocument> entry: user.getPluginSettingDOMs().entrySet())
			pluginSettingDOMs.put(entry.getKey(), VersionedDocument.fromXML(entry.getValue().toXML()));
		newUser.setPluginSettingDOMs(pluginSettingDOMs);
		
		for (Membership membership: user.getMemberships()) {
			Membership newMembership = new Membership();
			newMembership.setUser(newUser);
			newMembership.setGroup(membership.getGroup());
			newMembership.setAssignedLocally(membership.isAssignedLocally());
			newUser.getMemberships().add(newMembership);
		}
		
		for (Subscription subscription: user.getSubscriptions()) {
			Subscription newSubscription = new Subscription();
			newSubscription.setUser(newUser);
			newSubscription.setConfiguration(subscription.getConfiguration());
			newSubscription.setSubscribeDescendents(subscription.isSubscribeDescendents());
			newSubscription.setCondition(subscription.getCondition());
			newSubscription.setCommitOnly(subscription.isCommitOnly());
			newSubscription.setNotifier(subscription.getNotifier());
			newUser.getSubscriptions().add(newSubscription);
		}
		return newUser;
	}

	@Override
	@SessionAware(transactional=true)
	public void save(final User user) {
		super.save(user);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.userSaved(user);
			}
			
		});
	}

	/**
	 * Removes what refers to the user before the user itself: memberships, dashboards shared with
	 * the user, the user's own dashboards, and the user's place in build and alert history, which
	 * is cleared instead of deleted. Subscriptions, build/promote options and alarms are removed
	 * by cascade.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void delete(User userToDelete) {
		// Work on the instance of this session: queries below load the entity through its
		// references, and a detached copy of it could then not be deleted.
		final User user = getSession().contains(userToDelete)? userToDelete: load(userToDelete.getId());
		Query query = getSession().createQuery("from Membership where user=:user");
		query.setParameter("user", user);
		for (Membership membership: (List<Membership>) query.list())
			membershipManager.delete(membership);
		
		query = getSession().createQuery("from UserShare where user=:user");
		query.setParameter("user", user);
		for (UserShare share: (List<UserShare>) query.list())
			userShareManager.delete(share);
		
		query = getSession().createQuery("from Dashboard where user=:user");
		query.setParameter("user", user);
		for (Dashboard dashboard: (List<Dashboard>) query.list())
			dashboardManager.delete(dashboard);
		
		query = getSession().createQuery("update Build set requester=null where requester=:user");
		query.setParameter("user", user);
		query.executeUpdate();
		
		query = getSession().createQuery("update Build set canceller=null where canceller=:user");
		query.setParameter("user", user);
		query.executeUpdate();
		
		query = getSession().createQuery("update Alert set fixedBy=null where fixedBy=:user");
		query.setParameter("user", user);
		query.executeUpdate();
		
		final List<Long> alarmIds = new ArrayList<>();
		for (Alarm alarm: user.getAlarms())
			alarmIds.add(alarm.getId());
		
		super.delete(user);
		
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) {
					for (Long alarmId: alarmIds)
						cacheManager.alarmRemoved(alarmId);
					cacheManager.userRemoved(user.getId());
				}
			}
			
		});
	}
	
}
