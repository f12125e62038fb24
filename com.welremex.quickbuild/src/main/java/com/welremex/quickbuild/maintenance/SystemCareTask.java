/*
 * Runs periodic system maintenance. Each execution first has the build, audit and alert managers
 * run their maintenance in that order, then runs every MaintenanceTask extension that plugins
 * provide. The timing is a cron expression read from the system settings each time getSchedule is
 * called. schedule() registers a new instance and keeps the returned id in a static field, so only
 * the latest registration is tracked.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.AlertManager;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.extensionpoint.MaintenanceTask;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.taskschedule.SchedulableTask;
import com.welremex.quickbuild.taskschedule.TaskScheduler;
import com.welremex.quickbuild.taskschedule.schedule.CronSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;

public class SystemCareTask implements SchedulableTask {

	private static String taskId;
	
	@Override
	public void execute() {
		BuildManager.instance.maintain();
		AuditManager.instance.maintain();
		AlertManager.instance.maintain();
		for (MaintenanceTask task: PluginManager.instance.getExtensions(MaintenanceTask.class))
			task.execute();
	}

	@Override
	public Schedule getSchedule() {
		CronSchedule schedule = new CronSchedule();
		schedule.setExpression(CacheManager.instance.getSystemSetting().getMaintainSchedule());
		return schedule;
	}

	public synchronized static void schedule() {
		// Unscheduling the previous registration first means calling this again leaves one active
		// registration rather than two.
		if (taskId != null)
			TaskScheduler.instance.unschedule(taskId);
		taskId = TaskScheduler.instance.schedule(new SystemCareTask());
	}
	
}
