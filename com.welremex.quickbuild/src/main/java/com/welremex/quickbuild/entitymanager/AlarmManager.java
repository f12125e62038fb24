/*
 * Manages persisted Alarm entities through the generic entity operations, with Guice binding
 * DefaultAlarmManager and a shared instance exposed here, and adds a lookup that groups a
 * notifier's users under string keys.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultAlarmManager;
import com.welremex.quickbuild.extensionpoint.Notifier;
import com.welremex.quickbuild.model.Alarm;
import com.welremex.quickbuild.model.User;

import java.util.Map;
import java.util.Set;

@ImplementedBy(DefaultAlarmManager.class)
public interface AlarmManager extends EntityManager<Alarm> {
	AlarmManager instance = Quickbuild.getInstance(AlarmManager.class);
	
	Map<String, Set<User>> getNotifierUsers(Notifier notifier);
}
