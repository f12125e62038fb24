/*
 * Persists Alarm entities and keeps CacheManager in step with them. save and delete each register
 * a transaction synchronization, so the cache is told about the change only once the transaction
 * has committed. getNotifierUsers groups the users of all alarms by notifier name, then keeps only
 * the channel names the given notifier declares.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.common.collect.Maps;
import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.AlarmManager;
import com.welremex.quickbuild.extensionpoint.Notifier;
import com.welremex.quickbuild.model.Alarm;
import com.welremex.quickbuild.model.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

@Singleton
public class DefaultAlarmManager extends AbstractEntityManager<Alarm> implements AlarmManager {

	@Inject
	private CacheManager cacheManager;
	
	@Override
	@SessionAware(transactional=true)
	public void save(final Alarm alarm) {
		super.save(alarm);
		// Registered after super.save on the current transaction; on rollback afterCompletion
		// receives a status other than committed and the cache is left untouched.
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.alarmSaved(alarm);
			}
			
		});
	}

	@Override
	@SessionAware(transactional=true)
	public void delete(final Alarm alarm) {
		super.delete(alarm);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.alarmRemoved(alarm.getId());
			}
			
		});
	}

	@Override
	@SessionAware
	public Map<String, Set<User>> getNotifierUsers(Notifier notifier) {
		Map<String, Set<User>> users = Maps.newHashMap();
		// Loads every alarm, and groups the users in HashSets keyed by the alarm's notifier
		// string, so a user with several alarms on one notifier appears once.
		for (Alarm alarm: getAll()) {
			Set<User> notifierUsers = users.get(alarm.getNotifier());
			if (notifierUsers == null) {
				notifierUsers = new HashSet<User>();
				users.put(alarm.getNotifier(), notifierUsers);
			}
			notifierUsers.add(alarm.getUser());
		}
		
		Map<String, Set<User>> notifierUsers = new HashMap<String, Set<User>>();
		// Channels that no alarm refers to are left out, so the result holds only channels with at
		// least one user.
		for (String each: notifier.getChannelNames()) {
			Set<User> channelUsers = users.get(each);
			if (channelUsers != null && !channelUsers.isEmpty())
				notifierUsers.put(each, channelUsers);
		}
		return notifierUsers;
	}

}
