package com.welremex.quickbuild.taskschedule;

import com.welremex.quickbuild.taskschedule.schedule.Schedule;

/**
 * Defines a task that can be scheduled. You can use {@link TaskScheduler} to schedule such tasks.
 *
 */
public interface SchedulableTask {

	/**
	 * Schedule whose trigger decides when execute runs.
	 */
	Schedule getSchedule();
	
	void execute();
	
}
