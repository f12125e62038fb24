/*
 * Operations one node can call on another, published under SERVICE_PATH, covering directories and
 * files, builds and logs, plugins, node settings and grid jobs. The implementation is bound
 * through Guice's ImplementedBy and exposed as the static instance. Grid jobs cross as serialized
 * bytes: executeGridJob submits one, testGridJob probes or cancels it, and gridJobFinished carries
 * the finished job back.
 */
package com.welremex.quickbuild.grid;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.log.LiveLog;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.taskschedule.SchedulableTask;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@ImplementedBy(NodeServiceImpl.class)
public interface NodeService extends SchedulableTask {
	
	public static final String SERVICE_PATH = "/service/node";
	
	/**
	 * Resolved once through Quickbuild.getInstance when the interface is initialized.
	 */
	public static final NodeService instance = Quickbuild.getInstance(NodeService.class); 
	
	String getWorkspaceDir(Long buildId);
	
	boolean isAbsolute(String dirPath);
	
	void createDir(String dirPath);
	
	void deleteDir(String dirPath);

	void cleanDir(String dirPath);

	void deleteBuildPublishes(byte[] authInfoBytes);

	void cleanWorkspace(byte[] authInfoBytes);
	
	void cleanupBuildArtifacts(byte[] authInfoBytes, String baseDir);
	
	void deleteFile(String filePath);
	
	void deleteFiles(String baseDir, String filePatterns);
	
	boolean isFileExist(String filePath);

	/**
	 * Returns the id of the accepted job; GridTaskFuture treats any other value as a failed
	 * submission.
	 */
	String executeGridJob(byte[] jobBytes, GridNode masterNode);

	byte[] executeShortJob(Class<? extends NodeJob> nodeJobClass, byte[] jobParamBytes);

	Serializable evalGroovyScript(String script, Map<String, Serializable> bindings);
	
	Serializable evalGroovyScript(String script);
	
	String executeShortJobReturningString(Class<? extends NodeJob> nodeJobClass, byte[] jobParamBytes);
	
	void gridJobFinished(byte[] jobBytes, String jobToken);

	/**
	 * False means the node has no such job, and GridTaskFuture then finishes that job with an
	 * error; true with cancel set means cancellation was requested.
	 */
	boolean testGridJob(String jobId, boolean cancel);
	
	boolean isGridJobActive(String jobId, String checkerNodeIP);

	void cacheBuildStatus(Long buildId, Build.Status status);

	void cacheBuildId(String jobToken, Object buildId);

	Long getBuildId(String jobToken, long timeout);
	
	Build.Status getBuildStatus(Long buildId, long timeout);
	
	LiveLog getLiveLog(Long buildId, StepPath stepPath, int pos);
	
	long getNodeNanos();

	void restart();

	void stop();
	
	NodeCharacteristics getNodeCharacteristics();
	
	void setUserAttributes(Map<String, String> userAttributes);

	void pluginSettingChanged(String pluginName);

	void pluginStatusChanged(String pluginName);

	void updateAgentToken(String token);

	List<WorkspaceFile> getChildFiles(Long buildId, WorkspaceFile file);

	WorkspaceFile getParentFile(Long buildId, WorkspaceFile fileInfo);

	List<String> readSystemLog(boolean isServer);

	void setTaskAttribute(String taskToken, String name, String value);
	
	String getBuildPublishDir(Long buildId);	
	
	String getExternalArtifactDir(Long buildId);

	String getConfigurationPublishDir(Long buildId);
}
