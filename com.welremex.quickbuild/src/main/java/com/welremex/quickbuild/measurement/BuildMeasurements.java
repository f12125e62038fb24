/*
 * Holds the build, step and request metrics as fields of a single enum constant. Each metric is
 * created and registered in the default Yammer registry, under this class and its name, when the
 * enum is first used. Callers update the metrics and readers fetch them through the getters, so
 * both always work on the same instances.
 */
package com.welremex.quickbuild.measurement;

import java.util.concurrent.TimeUnit;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Timer;

/**
 * Counters and timers of builds, steps and build requests, read by the measurement suppliers.
 */
public enum BuildMeasurements {

	INSTANCE;
	
	private final Counter buildsCounter = Metrics.newCounter(BuildMeasurements.class, "builds");
	
	private final Counter buildsFailedCounter = Metrics.newCounter(BuildMeasurements.class, "buildsFailed");
	
	/**
	 * Both timers record durations in milliseconds and report their rates per second.
	 */
	private final Timer buildsTimer = Metrics.newTimer(BuildMeasurements.class, "buildsDuration", 
			TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
	
	private final Timer buildsWaitingTimer = Metrics.newTimer(BuildMeasurements.class, "buildsWaiting", 
			TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
	
	private final Counter finishedStepsCounter = Metrics.newCounter(BuildMeasurements.class, "finishedSteps");
	
	private final Counter successfulStepsCounter = Metrics.newCounter(BuildMeasurements.class, "successfulSteps");
	
	/**
	 * Processed and submitted request counts are separate counters; each is only ever incremented
	 * by its callers, never derived from the other.
	 */
	private final Counter processedRequestsCounter = Metrics.newCounter(BuildMeasurements.class, "processedRequests");
	
	private final Counter submittedRequestsCounter = Metrics.newCounter(BuildMeasurements.class, "submittedRequests");

	public Counter getBuildsCounter() {
		return buildsCounter;
	}

	public Counter getBuildsFailedCounter() {
		return buildsFailedCounter;
	}

	public Timer getBuildsTimer() {
		return buildsTimer;
	}

	public Timer getBuildsWaitingTimer() {
		return buildsWaitingTimer;
	}

	public Counter getFinishedStepsCounter() {
		return finishedStepsCounter;
	}

	public Counter getSuccessfulStepsCounter() {
		return successfulStepsCounter;
	}

	public Counter getProcessedRequestsCounter() {
		return processedRequestsCounter;
	}

	public Counter getSubmittedRequestsCounter() {
		return submittedRequestsCounter;
	}
	
}
