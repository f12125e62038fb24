/*
 * Declares the build engine's operations. These cover requesting, cancelling and stopping builds,
 * ordering queued requests, and starting and shutting down the engine. They also report queued
 * requests, running steps, wait reasons and build status, and update variables, steps,
 * descriptions and resource allocations of running builds. As a SchedulableTask, the engine can
 * itself be run by a scheduler.
 */
package com.welremex.quickbuild;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.resource.ResourceAllocation;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.taskschedule.SchedulableTask;
import com.welremex.quickbuild.util.SimpleCacheItem;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Guice uses DefaultBuildEngine as the default binding when no explicit binding for this interface
 * exists.
 */
@ImplementedBy(DefaultBuildEngine.class)
public interface BuildEngine extends SchedulableTask {
	
	/**
	 * Interface fields are implicitly public static final. This one is evaluated once, when the
	 * interface is initialized, so it holds whatever Quickbuild.getInstance returned at that
	 * moment.
	 */
	static BuildEngine instance = Quickbuild.getInstance(BuildEngine.class);
	
	RequestResult requestBuild(User requester, boolean respectBuildCondition, 
			BuildRequest request);
	
	void cancelRequest(String request);
	
	/**
	 * Unlike the single-argument form, this form also passes the id of whoever cancels.
	 */
	void cancelRequest(String request, String cancellerId);
	
	void stopBuild(Long buildId);
	
	void cancelAllRequests();
	
	void sortQueue(Long configurationId, int queueFrom, int queueTo);
	
	void startup();
	
	boolean isStarted();
	
	void shutdown();
	
	List<BuildRequest> getBuildRequests(Long configurationId);
	
	List<RunningStepInfo> getRunningSteps(String buildRequestId);
	
	List<BuildRequest> getBuildRequests(Long configurationId, Long requesterId); 
	
	int getBuildRequestCount(Long configurationId);
	
	Map<Long, Integer> getBuildRequestCountAsMap();

	void scheduleChanged(Configuration configuration);
	
	void scheduleAll();

	Long getBuildId(String buildConfigName, String version);
	
	SimpleCacheItem<Object> getBuildIdCacheItem(String version);
	
	Build.Status getBuildStatus(Long buildId, String stepPath);
	
	Long getRequesterId(Long buildKey);
	
	Build getBuild(Long buildId);
	
	void configurationRemoved(Long configurationId);

	Date getActivityDate(Long buildId);
	
	void updateBuildVariables(Long buildId, Collection<VariableWrapper> variables);

	void updateBuildRequestDate(String requestId, Date date);
	
	ResourceAllocation allocateResource(Long buildId, 
			Map<String, VariableWrapper> variables, StepPath stepPath);
	
	void stepUpdated(Long buildId, StepPath path, StepRuntime stepContext);
	
	void stepSkipped(Long buildId, StepPath path);
	
	Map<String, List<String>> getWaitReasons(String configurationName, String version);
	
	Map<String, List<String>> getWaitReasons(Long configurationId, String nodeName);
	
	List<Build> getPromotions();
	
	void processImmediately();
	
	void updateBuildDescription(Long buildId, String description);
	
	void terminateIdleBuildAgents();
	
	boolean checkReport(Long buildId, String reportName);
}
