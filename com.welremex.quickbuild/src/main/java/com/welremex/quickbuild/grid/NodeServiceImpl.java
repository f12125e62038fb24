/*
 * Implements NodeService, the API that NodeServlet serves, running node-side work: workspace and
 * publish directory lookups, file deletion, grid job dispatch, short jobs, Groovy evaluation, log
 * reading and plugin notifications. Builds, configurations, jobs and parameters often arrive as
 * byte arrays and are turned back into objects with Hibernate's SerializationHelper. Entity-scoped
 * calls push the build or configuration onto Context and pop it in a finally block. Two static
 * caches are filled by cacheBuildStatus and cacheBuildId and read with a timeout by getBuildStatus
 * and getBuildId. execute purges cache entries older than seven days, and getSchedule returns a
 * daily cron schedule.
 */
package com.welremex.quickbuild.grid;

import com.google.inject.Singleton;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.ExternalArtifactResolver;
import com.welremex.quickbuild.log.LiveLog;
import com.welremex.quickbuild.log.LivelogManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.taskschedule.schedule.CronSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.SimpleCacheItem;
import com.welremex.quickbuild.util.WaitableHashMap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.hibernate.internal.util.SerializationHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NodeServiceImpl implements NodeService {

	/**
	 * Age limit shared by both caches: execute drops any entry whose timestamp is more than this
	 * many days before now.
	 */
	private static final int CACHE_DAYS = 7;
	
	// Wait at most 5 minutes for agent to pick up a job
	private static final int JOB_PICK_TIMEOUT = 60*5;
	
	private static final Logger logger = LoggerFactory.getLogger(NodeServiceImpl.class);
	
	/**
	 * Static, so it is shared by every instance of the class; keyed by build id, and each item
	 * carries the timestamp that execute checks.
	 */
	private static WaitableHashMap<Long, SimpleCacheItem<Build.Status>> buildStatusCache = 
			new WaitableHashMap<>();
	
	/**
	 * Maps a request id to the object passed to cacheBuildId, which getBuildId turns into either a
	 * build id or an exception.
	 */
	private static WaitableHashMap<String, SimpleCacheItem<Object>> buildIdCache =
			new WaitableHashMap<>();
	
	@Override
	public String getWorkspaceDir(Long configurationId) {
		// Context.pop sits in finally so each push is matched by a pop even when resolving the
		// directory throws.
		Configuration configuration = ConfigurationManager.instance.load(configurationId);
		try {
			Context.push(configuration);
			
			return configuration.getWorkspaceDir().getAbsolutePath();
		} finally {
			Context.pop();
		}
	}

	@Override
	public synchronized void createDir(String dir) {
		FileUtils.createDir(new File(dir));
	}

	@Override
	public synchronized void deleteDir(String dir) {
		FileUtils.deleteDir(new File(dir));
	}

	@Override
	public synchronized void cleanDir(String dir) {
		FileUtils.cleanDir(new File(dir));
	}

	@Override
	public synchronized void deleteBuildPublishes(byte[] buildBytes) {
		// Calling deleteDir re-enters the monitor this method already holds, which Java allows, so
		// the nested synchronized call does not block.
		Build build = (Build) SerializationHelper.deserialize(buildBytes);
		
		Context.push(build);
		try {
			deleteDir(build.getPublishDir().getAbsolutePath());
		} finally {
			Context.pop();
		}
	}

	@Override
	public synchronized void cleanWorkspace(byte[] configurationBytes) {
		Configuration configuration = (Configuration) SerializationHelper.deserialize(configurationBytes);

		Context.push(configuration);
		try {
			cleanDir(configuration.getWorkspaceDir().getAbsolutePath());
		} finally {
			Context.pop();
		}
	}

	@Override
	public synchronized void cleanupBuildArtifacts(byte[] buildBytes, String filePatterns) {
		// filePatterns goes unchanged to FileUtils.deleteFiles and is applied under the build's
		// artifacts directory.
		Build build = (Build) SerializationHelper.deserialize(buildBytes);
		
		Context.push(build);
		try {
			deleteFiles(build.getArtifactsDir().getAbsolutePath(), filePatterns);
		} finally {
			Context.pop();
		}
	}

	@Override
	public synchronized void deleteFile(String file) {
		FileUtils.deleteFile(new File(file));
	}

	@Override
	public synchronized void deleteFiles(String dir, String filePatterns) {
		FileUtils.deleteFiles(new File(dir), filePatterns);
	}
	
	@Override
	public boolean isFileExist(String path) {
		return new File(path).exists();
	}
	
	@Override
	public String executeGridJob(byte[] jobBytes, GridNode taskNode) {
		// The job arrives serialized, and setTaskNode then attaches the node passed by the caller.
		GridJob job = (GridJob) SerializationHelper.deserialize(jobBytes);
		
		job.setTaskNode(taskNode);
		
		logger.trace("Received job (job class: {}, job id: {}, job size: {}, task node: {})...", 
				job.getClass(), job.getId(), jobBytes.length, taskNode.getAddress());
		
		// Submitting does not wait for the job, so the loop below polls Grid every 10 ms and
		// returns the id only once the job reports started.
		Quickbuild.getInstance().getExecutor().submit(job);
		
		long time = System.currentTimeMillis();
		while (!Grid.instance.isJobStarted(job.getId())) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before rethrowing unchecked, so code further up can
				// still see the interruption.
				Thread.currentThread().interrupt();
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
			// JOB_PICK_TIMEOUT is in seconds: 300 * 1000L is 300000 ms, and the long literal keeps
			// the product in long arithmetic.
			if (System.currentTimeMillis() - time > JOB_PICK_TIMEOUT * 1000L) {
				throw new QuickbuildException("Job not picked up in 5 minutes, node " 
						+ Grid.instance.getLocalNode().getAddress() + " might be overloaded");
			}
		}		
		logger.trace("Job started (job class: {}, job id: {})...", job.getClass().getName(), job.getId());
		return job.getId();
	}

	@Override
	public byte[] executeShortJob(Class<? extends NodeJob> jobClass, byte[] paramBytes) {
		try {
			// Creates the job through its no-argument constructor, deserializes paramBytes as a
			// Serializable array of arguments, and serializes whatever execute returns; any
			// Throwable, including a failed cast or instantiation, is rethrown unchecked.
			return SerializationHelper.serialize(
					jobClass.newInstance().execute((Serializable[]) SerializationHelper.deserialize(paramBytes)));
		} catch (Throwable e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	@Override
	public Serializable evalGroovyScript(String groovyScript, Map<String, Serializable> context) {
		// The cast means a script returning a non-serializable value fails here with
		// ClassCastException.
		return (Serializable) ScriptEngine.instance.evaluateGroovy(groovyScript, context);
	}

	@Override
	public Serializable evalGroovyScript(String groovyScript) {
		// Delegates with an empty, mutable binding map.
		return evalGroovyScript(groovyScript, new HashMap<String, Serializable>());
	}

	@Override
	public String executeShortJobReturningString(Class<? extends NodeJob> jobClass, byte[] paramBytes) {
		try {
			// Works like executeShortJob, but casts the result to String instead of serializing
			// it.
			return (String) jobClass.newInstance().execute((Serializable[]) SerializationHelper.deserialize(paramBytes));
		} catch (Throwable e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	@Override
	public boolean isGridJobActive(String taskId, String jobId) {
		// A job counts as active only while its task future exists here and has not marked the job
		// finished, so an unknown task id gives false.
		GridTaskFuture<?> taskFuture = Grid.instance.getTaskFuture(taskId);
		if (taskFuture == null)	
			return false;
		if (taskFuture.isJobFinished(jobId))
			return false;
		return true;
	}

	@Override
	public void gridJobFinished(byte[] jobBytes, String jobNodeAddress) {
		GridJob job = (GridJob) SerializationHelper.deserialize(jobBytes);
		
		logger.trace("Handling job finish event (job class: {}, job id: {}, job node: {})...", 
				job.getClass().getName(), job.getId(), jobNodeAddress);
		
		// If this node holds no future for the job's task, the finish event cannot be delivered,
		// so it fails with an exception instead of being dropped.
		GridTaskFuture<?> taskFuture = Grid.instance.getTaskFuture(job.getTaskId());
		if (taskFuture != null)
			taskFuture.jobFinished(job, true);
		else
			throw new QuickbuildException("Unable to find task future of job '" 
					+ job.getId() + "' at node '" + Grid.instance.getLocalNode().getAddress() + "'");
	}

	@Override
	public boolean testGridJob(String jobId, boolean cancel) {
		// Returns whether this node knows the job and cancels it when cancel is set; the error log
		// adds isJobStarted for diagnosis.
		GridJob job = Grid.instance.getJob(jobId);
		if (job != null) {
			if (cancel) {
				logger.warn("testGridJob is cancelling job '{}'...", jobId);
				job.cancel();
			}
			return true;
		} else {
			logger.error("Unable to find job '" + jobId + "' on node '" + Grid.instance.getLocalNode().getAddress() 
					+ "' (Job is ever started: " + Grid.instance.isJobStarted(jobId) + ").");
			return false;
		}
	}

	@Override
	public void execute() {
		// Iterates while holding the map's monitor and removes through the iterator. Example: an
		// entry cached eight days ago has a timestamp before now minus seven days and is removed,
		// while one cached six days ago stays.
		synchronized (buildStatusCache) {
			Iterator<Map.Entry<Long, SimpleCacheItem<Build.Status>>> iterator = buildStatusCache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, SimpleCacheItem<Build.Status>> entry = iterator.next();
				if (entry.getValue().getTimestamp().before(DateUtils.addDays(new Date(), -CACHE_DAYS)))
					iterator.remove();
			}
		}
		
		// Same age purge, applied to the build-id lookups.
		synchronized (buildIdCache) {
			Iterator<Map.Entry<String, SimpleCacheItem<Object>>> iterator = buildIdCache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, SimpleCacheItem<Object>> entry = iterator.next();
				if (entry.getValue().getTimestamp().before(DateUtils.addDays(new Date(), -CACHE_DAYS)))
					iterator.remove();
			}
		}
	}

	@Override
	public Schedule getSchedule() {
		CronSchedule schedule = new CronSchedule();
		// run the task daily at midnight
		schedule.setExpression("0 0 0 * * ?");
		return schedule;
	}

	@Override
	public void cacheBuildStatus(Long buildId, Build.Status buildStatus) {
		// Replaces any item already cached for this build id.
		buildStatusCache.put(buildId, new SimpleCacheItem<Build.Status>(buildStatus));
	}

	@Override
	public void cacheBuildId(String requestId, Object resolveResult) {
		buildIdCache.put(requestId, new SimpleCacheItem<Object>(resolveResult));
	}

	@Override
	public Long getBuildId(String requestId, long timeout) {
		// A null item from waitFor gives null. A cached Long is the build id, and any other object
		// has its toString used as the exception message.
		SimpleCacheItem<Object> cacheItem = buildIdCache.waitFor(requestId, timeout);
		if (cacheItem != null) {
			Object buildId = cacheItem.getData();
			if (buildId instanceof Long)
				return (Long) buildId;
			else
				throw new QuickbuildException(buildId.toString());
		} else {
			return null;
		}
	}

	@Override
	public Build.Status getBuildStatus(Long buildId, long timeout) {
		// Returns the cached status, or null when waitFor yields no item.
		SimpleCacheItem<Build.Status> cacheItem = buildStatusCache.waitFor(buildId, timeout);
		if (cacheItem != null) 
			return cacheItem.getData();
		else
			return null;
	}

	@Override
	public LiveLog getLiveLog(Long buildId, StepPath stepPath, int fromIndex) {
		return LivelogManager.instance.getLiveLog(buildId, stepPath, fromIndex);
	}

	@Override
	public long getNodeNanos() {
		// nanoTime is only meaningful relative to other readings from this same JVM.
		return System.nanoTime();
	}

	@Override
	public void restart() {
		Bootstrap.restart();
	}

	@Override
	public void stop() {
		Bootstrap.stop();
	}

	@Override
	public void setUserAttributes(Map<String, String> userAttributes) {
		GridNode node = Grid.instance.getLocalNode();
		node.setUserAttributes(userAttributes, false);
		node.saveUserAttributes();
	}

	@Override
	public void pluginSettingChanged(String pluginId) {
		// Both plugin notifications throw QuickbuildException for an unknown id rather than
		// ignoring it.
		Plugin plugin = PluginManager.instance.getPlugin(pluginId);
		if (plugin == null)
			throw new QuickbuildException("Can not find plugin '" + pluginId + "'");
		
		plugin.settingChanged();
	}

	@Override
	public void pluginStatusChanged(String pluginId) {
		Plugin plugin = PluginManager.instance.getPlugin(pluginId);
		if (plugin == null)
			throw new QuickbuildException("Can not find plugin '" + pluginId + "'");
		
		plugin.statusChanged();
	}

	@Override
	public List<WorkspaceFile> getChildFiles(Long configurationId, WorkspaceFile parent) {
		GridNode localNode = Grid.instance.getLocalNode();
		Configuration configuration = ConfigurationManager.instance.load(configurationId);
		try {
			Context.push(configuration);
			// The configuration stays pushed on Context while the node's workspace browser lists
			// the children.
			return localNode.getWorkspaceBrowser(configuration).getChildren(parent);
		} finally {
			Context.pop();
		}
	}

	@Override
	public WorkspaceFile getParentFile(Long configurationId, WorkspaceFile child) {
		GridNode localNode = Grid.instance.getLocalNode();
		Configuration configuration = ConfigurationManager.instance.load(configurationId);
		try {
			Context.push(configuration);
			return localNode.getWorkspaceBrowser(configuration).getParent(child);
		} finally {
			Context.pop();
		}
	}

	@Override
	public List<String> readSystemLog(boolean full) {
		File logFile = Bootstrap.getLogFile();

		List<String> lines = new ArrayList<>();

		// With full, index is the number of directory entries minus two, so 5 entries give 3 and
		// the loop reads name.3, name.2 and name.1 in that order. Otherwise only name.1 is read,
		// and 2 or fewer entries read no backups at all. Missing backups are skipped, and the
		// current log is always appended last.
		int index;
		if (full)
			index = logFile.getParentFile().list().length - 2;
		else
			index = 1;
		
		File logDir = logFile.getParentFile();
		for (int i=index; i>=1; i--) {
			File backupFile = new File(logDir, logFile.getName() + "." + i);
			if (backupFile.exists())
				lines.addAll(FileUtils.readFileAsLines(backupFile));
		}
		
		lines.addAll(FileUtils.readFileAsLines(logFile));
		return lines;
	}

	@Override
	public void setTaskAttribute(String taskId, String attributeName, String attributeValue) {
		GridTaskFuture<?> taskFuture = Grid.instance.getTaskFuture(taskId);
		// An unknown task id is ignored silently, unlike in gridJobFinished.
		if (taskFuture != null)
			taskFuture.setTaskAttribute(attributeName, attributeValue);
	}

	@Override
	public String getBuildPublishDir(Long buildId) {
		// Pushes the build onto Context while its publish directory is resolved, and pops it in
		// finally.
		Build build = Quickbuild.getInstance(BuildManager.class).load(buildId);
		try {
			Context.push(build);
			return build.getPublishDir().getAbsolutePath();
		} finally {
			Context.pop();
		}
	}

	@Override
	public String getExternalArtifactDir(Long buildId) {
		Build build = Quickbuild.getInstance(BuildManager.class).load(buildId);
		// Asks each ExternalArtifactResolver extension in the order PluginManager returns them;
		// the first non-null directory wins, and null means no resolver returned one.
		for (ExternalArtifactResolver resolver: Quickbuild.getInstance(PluginManager.class).getExtensions(ExternalArtifactResolver.class)) {
			String dir = resolver.getExternalArtifactDir(build);
			if (dir != null)
				return dir;
		}
		return null;
	}

	@Override
	public String getConfigurationPublishDir(Long configurationId) {
		Configuration configuration = Quickbuild.getInstance(ConfigurationManager.class).load(configurationId);
		try {
			Context.push(configuration);
			return configuration.getPublishDir().getAbsolutePath();
		} finally {
			Context.pop();
		}
	}

	@Override
	public void updateAgentToken(String agentToken) {
		// Updates both the bootstrap token and the local grid node's token.
		Bootstrap.setAgentToken(agentToken);
		Grid.instance.getLocalNode().setToken(agentToken);
	}

	@Override
	public NodeCharacteristics getNodeCharacteristics() {
		return Grid.instance.getLocalNode().getCharacteristics();
	}

	@Override
	public boolean isAbsolute(String path) {
		// Checks only the form of the path; the file need not exist.
		return new File(path).isAbsolute();
	}
	
}
