/*
 * Implements TaskScheduler on Quartz. Each task is stored in the job data of a TaskJob, whose
 * trigger comes from the task's schedule, and a fresh UUID names both the job and the trigger.
 * That UUID is returned as the handle for unschedule. The Quartz scheduler is built lazily on the
 * first schedule call, with an in-memory job store and ten daemon worker threads, so scheduled
 * tasks do not survive a restart. Every public method except checkCronExpression synchronizes on
 * this instance, which guards the lazy creation and the scheduler field.
 */
package com.welremex.quickbuild.taskschedule;

import java.util.Properties;
import java.util.UUID;

import javax.inject.Singleton;

import org.quartz.CronExpression;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welremex.quickbuild.QuickbuildException;

/**
 * Runs {@link SchedulableTask}s with an in-memory Quartz scheduler. The scheduler starts with the
 * first task scheduled.
 */
@Singleton
public class DefaultTaskScheduler implements TaskScheduler {

	private static final Logger logger = LoggerFactory.getLogger(DefaultTaskScheduler.class);
	
	/**
	 * schedule writes the task under this key in the job data map, and TaskJob.execute reads it
	 * back with the same key.
	 */
	private static final String TASK_KEY = "task";
	
	/**
	 * Null until the first schedule call. unschedule and shutdown do nothing while it is null, and
	 * isStarted reports false.
	 */
	private Scheduler scheduler;
	
	private synchronized Scheduler getScheduler() {
		if (scheduler == null) {
			Properties props = new Properties();
			props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "QuickbuildScheduler");
			props.setProperty(StdSchedulerFactory.PROP_SCHED_SKIP_UPDATE_CHECK, "true");
			props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
			props.setProperty("org.quartz.threadPool.threadCount", "10");
			// Daemon threads do not keep the JVM alive if shutdown is never called.
			props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
			// RAMJobStore keeps jobs and triggers only in memory.
			props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
			try {
				scheduler = new StdSchedulerFactory(props).getScheduler();
				scheduler.start();
			} catch (SchedulerException e) {
				throw new QuickbuildException("Error starting task scheduler.", e);
			}
		}
		return scheduler;
	}
	
	@Override
	public synchronized String schedule(SchedulableTask task) {
		String id = UUID.randomUUID().toString();
		// The id names both the job and the trigger in the default group, so unschedule can delete
		// by that id alone.
		JobDetail job = new JobDetail(id, Scheduler.DEFAULT_GROUP, TaskJob.class);
		job.getJobDataMap().put(TASK_KEY, task);
		
		// The trigger returned by the schedule is renamed and regrouped in place to match the job.
		Trigger trigger = task.getSchedule().getTrigger();
		trigger.setName(id);
		trigger.setGroup(Scheduler.DEFAULT_GROUP);
		try {
			getScheduler().scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			throw new QuickbuildException("Error scheduling task.", e);
		}
		return id;
	}

	@Override
	public synchronized void unschedule(String schedulerId) {
		// If nothing has been scheduled yet, there is nothing to remove.
		if (scheduler == null)
			return;
		try {
			// Quartz's deleteJob also removes the triggers attached to the job, so the task stops
			// firing.
			scheduler.deleteJob(schedulerId, Scheduler.DEFAULT_GROUP);
		} catch (SchedulerException e) {
			throw new QuickbuildException("Error unscheduling task.", e);
		}
	}

	@Override
	public synchronized void shutdown() {
		if (scheduler != null) {
			try {
				scheduler.shutdown();
			} catch (SchedulerException e) {
				throw new QuickbuildException("Error shutting down task scheduler.", e);
			}
		}
	}

	@Override
	public synchronized boolean isStarted() {
		try {
			// True only after the scheduler has been created and started, and before it is shut
			// down.
			return scheduler != null && scheduler.isStarted() && !scheduler.isShutdown();
		} catch (SchedulerException e) {
			throw new QuickbuildException(e.getMessage(), e);
		}
	}

	@Override
	public String checkCronExpression(String cronExpression) {
		try {
			// The constructor is used only as a parser. A valid expression yields null, and any
			// exception is turned into its message for display.
			new CronExpression(cronExpression);
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	/**
	 * Quartz creates this class through its no-argument constructor for each firing, so the task
	 * comes from the job data and not from a field.
	 */
	public static class TaskJob implements Job {

		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			SchedulableTask task = (SchedulableTask) context.getJobDetail().getJobDataMap().get(TASK_KEY);
			try {
				// Throwable is caught and logged, never rethrown, so a failing task does not reach
				// Quartz.
				task.execute();
			} catch (Throwable e) {
				logger.error("Error executing scheduled task.", e);
			}
		}
		
	}
	
}
