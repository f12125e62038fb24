package com.welremex.quickbuild.taskschedule;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;

/**
 * Schedules tasks defined using {@link SchedulableTask}.
 *
 */
@ImplementedBy(DefaultTaskScheduler.class)
public interface TaskScheduler {
	
	/**
	 * Looked up once, when the interface is initialized, and shared by every user.
	 */
	TaskScheduler instance = Quickbuild.getInstance(TaskScheduler.class);
	
	/**
	 * The returned id is what unschedule takes to cancel the task.
	 */
	String schedule(SchedulableTask task);
	
	void unschedule(String schedulerId);
	
	void shutdown();
	
	boolean isStarted();

	/**
	 * Parse cron expression to find out if it is valid one.
	 * 
	 * @param cronExpression
	 * 			cron expression to be parsed
	 * @return
	 * 			<tt>null</tt> if the cron expression is valid. Otherwise, an informative string 
	 * 			message will be returned.
	 */
	String checkCronExpression(String cronExpression);
}
