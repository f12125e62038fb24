/*
 * Keeps in memory a per-user queue of build notifications and another of alert notifications,
 * which clients poll for. The notifier extension appends to these queues when notify is called,
 * and the two REST resources read them through getApplicableUserBuilds and
 * getApplicableUserAlerts. An hourly scheduled task prunes them. Each map is guarded by
 * synchronizing on the map itself, and every reader and writer shown takes that lock. start must
 * run before stop so that cleanupTaskId holds the scheduled task's id.
 */
package com.welremex.quickbuild.plugin.notifier.passive;

import com.google.inject.Inject;
import com.welremex.quickbuild.entitymanager.AlarmManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.event.NodeAlertEvent;
import com.welremex.quickbuild.extensionpoint.RestResourceContribution;
import com.welremex.quickbuild.extensionpoint.SimpleNotifier;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.taskschedule.SchedulableTask;
import com.welremex.quickbuild.taskschedule.TaskScheduler;
import com.welremex.quickbuild.taskschedule.schedule.PeriodicalSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

public class PassivePlugin extends AbstractPlugin {

	@Inject
	private TaskScheduler scheduler;
	
	@Inject
	private UserManager userManager;
	
	// Build notifications per user id, kept until clients fetch them through the REST resources.
	private Map<Long, List<Build>> builds = new HashMap<>();

	// Alert notifications per user id, kept until clients fetch them through the REST resources.
	private Map<Long, List<Alert>> alerts = new HashMap<>();
	
	/**
	 * Id returned by the scheduler in start, used by stop to cancel the cleanup task.
	 */
	private String cleanupTaskId;

	/**
	 * Contributes both REST resources and the notifier to the host; the notifier writes into the
	 * same maps the resources read.
	 */
	public Object[] getExtensions() {
		return new Object[] {
			new RestResourceContribution() {

				@Override
				public Set<Class<?>> getResourceClasses() {
					Set<Class<?>> classes = new HashSet<>();
					classes.add(NotificationResource.class);
					classes.add(NotificationResource2.class);
					return classes;
				}
				
			}, new SimpleNotifier() {

				@Override
				public String getName() {
					return "Tray Monitor & IDE Plugins";
				}

				@Override
				public void notify(Set<User> users, Build build) {
					// The builds lock covers the loop because getUserBuilds may insert into the
					// plain HashMap. Users without an id are skipped since they cannot be keyed.
					synchronized (builds) {
						for (User user: users) {
							if (user.getId() != null)
								getUserBuilds(user).add(build);
						}
					}
				}

				@Override
				public void notify(NodeAlertEvent event) {
					// Alerts are kept for the users subscribed to this notifier through alarms.
					Set<User> users = AlarmManager.instance.getNotifierUsers(this).get(getName());
					// When no users are registered under this notifier's name, the event's alerts
					// are dropped.
					if (users != null) {
						synchronized (alerts) {
							for (User user: users) {
								if (user.getId() != null)
									getUserAlerts(user).addAll(event.getAlerts());
							}
						}
					}
				}
				
			}
		};
	}
	
	/**
	 * Returns the live stored list, creating and storing an empty one on first use, so even a read
	 * leaves an entry behind. Callers must hold the builds lock.
	 */
	private List<Build> getUserBuilds(User user) {
		List<Build> userBuilds = builds.get(user.getId());
		if (userBuilds == null) {
			userBuilds = new ArrayList<>();
			builds.put(user.getId(), userBuilds);
		}
		return userBuilds;
	}
	
	private List<Alert> getUserAlerts(User user) {
		List<Alert> userAlerts = alerts.get(user.getId());
		if (userAlerts == null) {
			userAlerts = new ArrayList<>();
			alerts.put(user.getId(), userAlerts);
		}
		return userAlerts;
	}
	
	/**
	 * Returns a new list. With lastNotifiedBuildId, it holds the builds stored after the matching
	 * one, or all of them if that id is not present, for example after cleanup removed it. With
	 * null, it holds only the latest build. Example: stored ids 5, 7, 9 give 9 for last id 7,
	 * nothing for 9, all three for 3, and just 9 for null.
	 */
	public List<Build> getApplicableUserBuilds(User user, Long lastNotifiedBuildId) {
		List<Build> applicableUserBuilds;
		
		synchronized (builds) {
			applicableUserBuilds = new ArrayList<>();
			
			// Works on a copy, so the returned list never shares storage with the queue.
			List<Build> userBuilds = new ArrayList<>();
			for (Build build: getUserBuilds(user)) {
				userBuilds.add(build);
			}

			if (lastNotifiedBuildId != null) {
				boolean found = false;
				for (Build build: userBuilds) {
					if (found) {
						applicableUserBuilds.add(build);
					} else if (build.getId().equals(lastNotifiedBuildId)) {
						found = true;
					}
				}
				if (!found) 
					applicableUserBuilds.addAll(userBuilds);
			} else if (!userBuilds.isEmpty()) {
				applicableUserBuilds.add(userBuilds.get(userBuilds.size()-1));
			}
		}
		
		return applicableUserBuilds;
	}

	/**
	 * Same cursor rules as getApplicableUserBuilds, applied to alert ids under the alerts lock.
	 */
	public List<Alert> getApplicableUserAlerts(User user, Long lastNotifiedAlertId) {
		List<Alert> applicableUserAlerts;
		
		synchronized (alerts) {
			applicableUserAlerts = new ArrayList<>();
			
			List<Alert> userAlerts = new ArrayList<>();
			for (Alert alert: getUserAlerts(user)) {
				userAlerts.add(alert);
			}

			if (lastNotifiedAlertId != null) {
				boolean found = false;
				for (Alert alert: userAlerts) {
					if (found) {
						applicableUserAlerts.add(alert);
					} else if (alert.getId().equals(lastNotifiedAlertId)) {
						found = true;
					}
				}
				if (!found) 
					applicableUserAlerts.addAll(userAlerts);
			} else if (!userAlerts.isEmpty()) {
				applicableUserAlerts.add(userAlerts.get(userAlerts.size()-1));
			}
		}
		
		return applicableUserAlerts;
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// The id returned here is what stop later passes to unschedule.
		cleanupTaskId = scheduler.schedule(new SchedulableTask() 
		{
			
			@Override
			public void execute() {
				synchronized (builds) {
					// CLEANUP_INTERVAL is in seconds, so the threshold is one hour before now, and
					// builds that ended earlier are dropped.
					Date threshold = new Date(System.currentTimeMillis() - CLEANUP_INTERVAL * 1000);
					for (Iterator<Map.Entry<Long, List<Build>>> itEntry = builds.entrySet().iterator(); itEntry.hasNext();) {
						Map.Entry<Long, List<Build>> entry = itEntry.next();
						// The queue of a user the user manager no longer returns is removed
						// entirely.
						if (userManager.get(entry.getKey()) == null) {
							itEntry.remove();
						} else {
							for (Iterator<Build> it = entry.getValue().iterator(); it.hasNext();) {
								Build build = it.next();
								if (build.getEndDate().before(threshold))
									it.remove();
							}
						}
					}
				}

				synchronized (alerts) {
					Date threshold = new Date(System.currentTimeMillis() - CLEANUP_INTERVAL * 1000);
					for (Iterator<Map.Entry<Long, List<Alert>>> itEntry = alerts.entrySet().iterator(); itEntry.hasNext();) {
						Map.Entry<Long, List<Alert>> entry = itEntry.next();
						if (userManager.get(entry.getKey()) == null) {
							itEntry.remove();
						} else {
							for (Iterator<Alert> it = entry.getValue().iterator(); it.hasNext();) {
								Alert alert = it.next();
								// Alert ctime is wrapped as epoch milliseconds so it can be
								// compared with the same kind of threshold used for builds.
								if (new Date(alert.getCtime()).before(threshold))
									it.remove();
							}
						}
					}
				}
			}
			
			@Override
			public Schedule getSchedule() {
				PeriodicalSchedule schedule = new PeriodicalSchedule();
				// The interval is given in seconds as a string and equals CLEANUP_INTERVAL, so
				// entries live roughly one to two hours.
				schedule.setRepeatInterval("3600"); // every hour cleanup data older than 1 hour
				return schedule;
			}
			
		});		
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cancels the cleanup task before the base plugin shuts down.
		scheduler.unschedule(cleanupTaskId);
		
		super.stop(context);
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.NOTIFIER;
	}
	
	/**
	 * One hour in seconds; cleanup multiplies it by 1000 to get the millisecond threshold.
	 */
	private static final long CLEANUP_INTERVAL = 60*60;

}
