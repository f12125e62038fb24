/*
 * Represents one machine in the build grid, either the server or an agent, whose identity for
 * equals and hashCode is its UUID alone. Operations on the machine first check isLocal() against
 * the grid's local node. Local calls run in this JVM or on the local file system. Remote calls go
 * through a NodeService proxy built from getUrl() and getToken(), with builds, configurations and
 * job parameters sent as serialized bytes. User and system attributes live in the shared
 * characteristics object and are read and replaced under the instance lock. Transient fields hold
 * per-JVM scheduling state, such as resource counts, reservations and step count, that is left out
 * of Java serialization.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.RemotingProxyFactory;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.internal.util.SerializationHelper;

@SuppressWarnings("serial")
@ScriptApi
public class GridNode implements java.io.Serializable, Comparable<GridNode> {
	
	public static final String SYSTEM_ATTRIBUTES = "systemAttributes";
	
	public static final String USER_ATTRIBUTES = "userAttributes";
	
	private static final long serialVersionUID = 1L;

	/**
	 * Sole input to equals and hashCode, so changing it through setId changes the identity of a
	 * node already stored in a hash set or map.
	 */
	private volatile UUID id;
	
	private String ip;
	
	private int port;
	
	private transient volatile CloudProfile cloudProfile;
	
	private transient volatile String launchId;
	
	private volatile String hostName;
	
	private boolean isServer;
	
	/**
	 * A non-null value makes a remote node count as a user agent in isUserAgent, and is the key
	 * getUser loads the user by.
	 */
	private Long userId;
	
	private volatile boolean overSSL;
	
	private volatile long benchmark;
		
	/**
	 * Cache filled lazily by getUser; being transient, it is not carried along when the node is
	 * serialized.
	 */
	private transient User user;
	
	/**
	 * Holds both attribute maps; every method of this class that reads or writes them does so
	 * while holding the instance lock.
	 */
	private volatile NodeCharacteristics characteristics = new NodeCharacteristics();
	
	private volatile String token;
	
	private volatile boolean stopping;
	
	/*
	 * Legacy resources, only accessible on the local node
	 */
	private transient Map<String, Object> legacyResources;
	
	/**
	 * Units available per resource name; hasResource reserves against these and
	 * takeReservedResources subtracts the reservations from them.
	 */
	private transient Map<String, Integer> resources;
	
	private transient Map<String, Integer> reservedResources;
	
	// keep track of workspaces are used on this node, with key being configuration id
	// and value being path of the workspace
	private transient Map<Long, String> workspaceUsages;
	
	/**
	 * Incremented by takeReservedResources and multiplied into predictLoad.
	 */
	private transient int stepCount = 0;
	
	private transient volatile Date lastPulse;
	
	private transient boolean resourceChecked;
	
	private transient volatile Date lastJobDate = new Date();
	
	private transient AtomicLong usedCount = new AtomicLong(0);
	
	public GridNode(UUID id, String ip, int port, boolean overSSL) {
		this.id = id;
		this.ip = ip;
		this.port = port;
		this.overSSL = overSSL;
	}
 
	/**
	 * Replaces rather than merges: it clears the existing map and refills it in place, so anything
	 * holding the same characteristics object sees the change.
	 */
	public synchronized void setSystemAttributes(Map<String, String> systemAttributes) {
		characteristics.getSystemAttributes().clear();
		characteristics.getSystemAttributes().putAll(systemAttributes);
	}
	
	/**
	 * The old attributes are copied first so the audit entry can hold both before and after. With
	 * persist, a local node writes its properties file and a remote one is told to through its
	 * NodeService; when this JVM is not the server, the server also receives the new attributes
	 * for this node's address. Without persist only the in-memory map changes and nothing is
	 * audited.
	 */
	@ScriptApi("Set user attributes via map. The second param indicates "
			+ "whether or not to save persist user attributes (save to file \"attributes.properties\"). "
			+ "Please note that this will only take effect when calling from server side.")
	public synchronized void setUserAttributes(Map<String, String> userAttributes, boolean persist) {
		LinkedHashMap<String, String> originalAttributes = new LinkedHashMap<>(characteristics.getUserAttributes());
		
		characteristics.getUserAttributes().clear();
		characteristics.getUserAttributes().putAll(userAttributes);
		
		if (persist) {
			ServerService serverService = Quickbuild.getServerService();
			if (isLocal())
				saveUserAttributes();
			else
				getNodeService().setUserAttributes(userAttributes);
			
			if (!Bootstrap.isServer())
				serverService.setUserAttributes(getAddress(), userAttributes);

			// Both states are stored in the audit entry as XML text.
			String previousContent = VersionedDocument.xstream.toXML(originalAttributes);
			String content = VersionedDocument.xstream.toXML(userAttributes);
	
			User user = Context.getUser();
			serverService.audit(user!=null?user.getId():null, "Grid::Nodes", "User attributes of node '" 
						+ getAddress() + "' was modified.", content, previousContent);
		}
	}
	
	/**
	 * The local node gets the in-process singleton; any other node gets a fresh proxy on every
	 * call, authenticated with this node's token at /service/node under getUrl().
	 */
	public NodeService getNodeService() {
		if (isLocal())
			return NodeService.instance;
		else {
			RemotingProxyFactory factory = new RemotingProxyFactory(getToken());
			return factory.create(NodeService.class, getUrl(), "/service/node");
		}
	}
	
	public String getUrl() {
		if(isAgent()) {
			if (isOverSSL())
				return "https://" + ip + ":" + port;
			else
				return "http://" + ip + ":" + port;
		} else {
			if(Bootstrap.serverUrl == null)
				if (isOverSSL())
					return "https://localhost" + ":" + port;
				else
					return "http://localhost" + ":" + port;
			else
				return Bootstrap.serverUrl;
		}
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).
				append(id).
				toHashCode();
	}

	@Override
	public boolean equals(Object other) {
		// Instances of any subclass with the same id are equal, and a null id equals another null
		// id.
		if (!(other instanceof GridNode))
			return false;
		GridNode otherNode = (GridNode) other;
		return new EqualsBuilder().
			append(id, otherNode.getId()).
			isEquals();
	}

	@ScriptApi
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	@ScriptApi("Get IP address of this node.")
	public String getIp() {
		return ip;
	}

	@ScriptApi("Get port number of this node.")
	public int getPort() {
		return port;
	}

	@ScriptApi("Is over SSL?")
	public boolean isOverSSL() {
		return overSSL;
	}

	public void setOverSSL(boolean overSSL) {
		this.overSSL = overSSL;
	}

	@ScriptApi("Get host name of this node.")
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Date getLastPulse() {
		return lastPulse;
	}

	public void setLastPulse(Date lastPulse) {
		this.lastPulse = lastPulse;
	}

	@ScriptApi("Get attribute of specified name in user and system attributes. This method first "
			+ "examines the user attributes to see if specified attribute exists. If exists, the attribute value "
			+ "will be returned; otherwise, the system attributes will be examined. If both sources do not contain "
			+ "specified attribute, a null value will be returned.")
	public synchronized String getAttribute(String name) {
		// A user attribute shadows a system one of the same name, even when its value is an empty
		// string, because only null falls through.
		String value = characteristics.getUserAttributes().get(name);
		if (value == null)
			return characteristics.getSystemAttributes().get(name);
		else
			return value;
	}
	
	@ScriptApi("The same as getAttribute(name), but the second param provides a "
			+ "default value if the attribute can not be found.")
	public synchronized String getAttribute(String name, String defaultValue) {
		String value = getAttribute(name);
		return value!=null?value:defaultValue;
	}
	
	/**
	 * Undefined attributes give false; only a defined empty-string value gives true. The lock is
	 * taken inside getAttribute.
	 */
	@ScriptApi("Whether or not the attribute is empty. An attribute is empty "
			+ "if it is defined with an empty value.")
	public boolean isAttributeEmpty(String name) {
		String value = getAttribute(name);
		return value != null && value.equals("");
	}
	
	@ScriptApi("Determines whether or not specified attribute is defined.")
	public synchronized boolean hasAttribute(String name) {
		// Same user-then-system lookup order as getAttribute; Serializable is only the common type
		// of the looked-up value.
		Serializable value = characteristics.getUserAttributes().get(name);
		if (value == null)
			value = characteristics.getSystemAttributes().get(name);
		return value != null;
	}
	
	/**
	 * Returns a copy, so changes to the result never reach the node's attributes.
	 */
	public synchronized Map<String, String> getSystemAttributes() {
		return new HashMap<>(characteristics.getSystemAttributes());
	}
	
	@ScriptApi("Get all user attributes in map.")
	public synchronized Map<String, String> getUserAttributes() {
		return new LinkedHashMap<>(characteristics.getUserAttributes());
	}
	
	/**
	 * Throws for any non-local node, so every legacy resource method fails when used on a remote
	 * node. The map is created on first use and, being transient, never travels with the node.
	 */
	private Map<String, Object> getLegacyResources() {
		if (!isLocal()) {
			throw new QuickbuildException("Resource of node '" + getAddress() 
					+ "' can only be accessed from the script running on node '" + getAddress() + "'.");
		}
		
		if (legacyResources == null) {
			legacyResources = new HashMap<>();
		}
		return legacyResources;
	}
	
	@ScriptApi("Get node resource of specified name. Null will returned if " 
							+ "resource of the name is not found.")
	public synchronized Object getResource(String name) {
		return getLegacyResources().get(name);
	}
	
	@ScriptApi("Remove specified node resource.")
	public synchronized void removeResource(String name) {
		getLegacyResources().remove(name);
	}
	
	@ScriptApi("Clear all node resources.")
	public synchronized void clearResources() {
		getLegacyResources().clear();
	}
	
	@ScriptApi("Set node resource. The first param represents name of the resource, " 
			+ "and the second param represents the actual resource.")
	public synchronized void setResource(String name, Object resource) {
		getLegacyResources().put(name, resource);
	}
	
	@ScriptApi("Get node resource of specified name (the first param). If resource is not found, "
			+ "the specified default resource (the second param) will be associated with the name.")
	public synchronized Object getResource(String name, Object defaultResource) {
		Object resource = getLegacyResources().get(name);
		if (resource == null) {
			getLegacyResources().put(name, defaultResource);
			return defaultResource;
		} else {
			return resource;
		}
	}
	
	@ScriptApi("Get workspace directory path of specified configuration.")
	public String getWorkspaceDir(Long configurationId) {
		return getNodeService().getWorkspaceDir(configurationId);
	}
	
	public boolean isAbsolute(String path) {
		return getNodeService().isAbsolute(path);
	}
	
	public void createDir(String dir) {
		getNodeService().createDir(dir);
	}
	
	public void deleteDir(String dir) {
		getNodeService().deleteDir(dir);
	}
	
	/**
	 * Builds and configurations are turned into bytes before reaching NodeService, whether the
	 * service is local or remote.
	 */
	public void deleteBuildPublishes(Build build) {
		NodeService nodeService = getNodeService();
		nodeService.deleteBuildPublishes(SerializationHelper.serialize(build));
	}
	
	public void cleanupBuildArtifacts(Build build, String filePatterns) {
		NodeService nodeService = getNodeService();
		nodeService.cleanupBuildArtifacts(SerializationHelper.serialize(build), filePatterns);
	}
	
	public void deleteFile(String file) {
		NodeService nodeService = getNodeService();
		nodeService.deleteFile(file);
	}
	
	public void deleteFiles(String dir, String pattern) {
		NodeService nodeService = getNodeService();
		nodeService.deleteFiles(dir, pattern);
	}
	
	public void cleanDir(String dir) {
		NodeService nodeService = getNodeService();
		nodeService.cleanDir(dir);
	}
	
	public void cleanWorkspace(Configuration configuration) {
		NodeService nodeService = getNodeService();
		nodeService.cleanWorkspace(SerializationHelper.serialize(configuration));
	}
	
	public String getFileTransferUrl() {
		return getUrl() + "/file_transfer";
	}
	
	public boolean isFileExists(String path) {
		NodeService nodeService = getNodeService();
		return nodeService.isFileExist(path);
	}

	public void setIsServer(boolean isServer) {
		this.isServer = isServer;
	}

	@ScriptApi("Whether or not this is a server node.")
	public boolean isServer() {
		return isServer;
	}

	@ScriptApi("Whether or not this is an agent node.")
	public boolean isAgent() {
		return !isServer();
	}

	/**
	 * For this JVM the answer comes from the bootstrap settings; for any other node it depends
	 * only on whether a user id is assigned.
	 */
	@ScriptApi("Whether or not this is an user agent node.")
	public boolean isUserAgent() {
		if (isLocal())
			return Bootstrap.isUserAgent();
		else
			return userId != null;
	}
	
	@ScriptApi("Whether or not this is a build agent node.")
	public boolean isBuildAgent() {
		return isAgent() && !isUserAgent();
	}
	
	@ScriptApi("Get associated user if the node is an user agent node; otherwise, null will be returned.")
	public User getUser() {
		if (user == null && userId != null)
			user = UserManager.instance.load(userId);
		return user;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
		user = null;
	}

	public Long getUserId() {
		return userId;
	}

	/**
	 * Compares by id only, so a copy of the local node received from elsewhere still counts as
	 * local.
	 */
	@ScriptApi("Whether or not this is local node.")
	public boolean isLocal() {
		return Grid.instance.getLocalNode().equals(this);
	}

	@ScriptApi("Get benchmark of this node.")
	public long getBenchmark() {
		return benchmark;
	}

	public void setBenchmark(long benchmark) {
		this.benchmark = benchmark;
	}
	
	/**
	 * Benchmark scaled by the steps already taken plus the one being placed, e.g. benchmark 200
	 * with 3 steps gives 200 * 4 = 800.
	 */
	public long predictLoad() {
		return getBenchmark() * (getStepCount() + 1);
	}

	/**
	 * Uses the host name, not the ip, plus the port; this string appears in audits and errors and
	 * drives agent ordering in compareTo.
	 */
	@ScriptApi("Get address of the node.")
	public String getAddress() {
		return hostName + ":" + port;
	}
	
	/**
	 * The file is read before the lock is taken, then the user attributes are replaced under it.
	 * Text before and after '=' becomes the trimmed name and value, and lines whose name is blank
	 * are skipped.
	 */
	public void loadUserAttributes() {
		File attributeFile = new File(Bootstrap.installDir, "conf/attributes.properties");
		List<String> lines = FileUtils.readFileAsLines(attributeFile);
		synchronized(this) {
			characteristics.getUserAttributes().clear();
			for (String line: lines) {
				String name = StringUtils.substringBefore(line, "=").trim();
				if (name.length() != 0)
					characteristics.getUserAttributes().put(name, StringUtils.substringAfter(line, "=").trim());
			}
		}
	}
	
	/**
	 * Writes one name=value line per attribute in the map's iteration order, the form
	 * loadUserAttributes reads back.
	 */
	public synchronized void saveUserAttributes() {
		File attributesFile = new File(Bootstrap.installDir, "conf/attributes.properties");
		
		Collection<String> lines = new ArrayList<>();
		for (Map.Entry<String, String> entry: characteristics.getUserAttributes().entrySet())
			lines.add(entry.getKey() + "=" + entry.getValue());
		
		FileUtils.writeFile(attributesFile, lines);
	}
	
	/**
	 * The path is made relative to the configuration's workspace directory; size is filled only
	 * for regular files, and anything that is not a regular file is marked as a directory.
	 */
	private WorkspaceFile getWorkspaceFile(Configuration configuration, File file) {
		WorkspaceFile workspaceFile = new WorkspaceFile();
		workspaceFile.setLastModified(new Date(file.lastModified()));
		workspaceFile.setName(file.getName());
		if (file.isFile()) {
			workspaceFile.setSize(file.length());
			workspaceFile.setDirectory(false);
		} else {
			workspaceFile.setDirectory(true);
		}
		workspaceFile.setPath(FileUtils.getRelativePath(
				file.getAbsolutePath(), configuration.getWorkspaceDir().getAbsolutePath()));
		
		return workspaceFile;
	}

	/**
	 * Locally the job class is built through its no-arg constructor and run in the calling thread,
	 * with checked failures rethrown unchecked. Remotely a grid task aimed at this node runs it,
	 * and the call blocks on the future until the result arrives.
	 */
	public Serializable executeJob(Class<? extends NodeJob> jobClass, Serializable... params) {
		if (isLocal()) {
			try {
				return jobClass.newInstance().execute(params);
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		} else {
			GridTaskFuture<Serializable> taskFuture = Grid.instance.execute(
					new NodeJobExecuteTask(), new NodeJobExecuteTask.NodeJobExecuteInfo(this, jobClass, params));
			return taskFuture.get();
		}
	}

	/**
	 * Same local path as executeJob; remotely it calls NodeService directly instead of going
	 * through a grid task, with params and result passed as serialized bytes.
	 */
	public Serializable executeShortJob(Class<? extends NodeJob> jobClass, Serializable... params) {
		if (isLocal()) {
			try {
				return jobClass.newInstance().execute(params);
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		} else {
			return (Serializable) SerializationHelper.deserialize(
					getNodeService().executeShortJob(jobClass, SerializationHelper.serialize(params)));
		}
	}
	
	/**
	 * The browser is bound to one configuration, and a null parent or child stands for the
	 * workspace root. Each call re-checks isLocal; remote calls delegate to NodeService.
	 */
	public WorkspaceBrowser getWorkspaceBrowser(final Configuration configuration) {
		return new WorkspaceBrowser() {

			@Override
			public List<WorkspaceFile> getChildren(WorkspaceFile parent) {
				if (isLocal()) {
					File parentFile;
					if (parent == null)
						parentFile = configuration.getWorkspaceDir();
					else
						parentFile = new File(configuration.getWorkspaceDir(), parent.getPath());
					
					File[] files = parentFile.listFiles();
					// listFiles gives null when the path is not a directory or cannot be read, and
					// that null is returned to the caller as is.
					if (files == null)
						return null;
					else {
						List<WorkspaceFile> workspaceFiles = new ArrayList<>();
						for (File file: files)
							workspaceFiles.add(getWorkspaceFile(configuration, file));
						return workspaceFiles;
					}
				} else {
					return getNodeService().getChildFiles(configuration.getId(), parent);
				}
			}

			@Override
			public WorkspaceFile getParent(WorkspaceFile child) {
				if (isLocal()) {
					if (child == null) {
						return null;
					} else {
						File childFile = new File(configuration.getWorkspaceDir(), child.getPath());
						File parentFile = childFile.getParentFile();
						// Reaching the workspace root yields null, which marks the top for callers
						// walking upward.
						if (parentFile.equals(configuration.getWorkspaceDir()))
							return null;
						else 
							return getWorkspaceFile(configuration, parentFile);
					}
				} else {
					return getNodeService().getParentFile(Context.getConfiguration().getId(), child);
				}
			}
			
		};
	}

	/**
	 * Created on first use; transient, so counts stay with this node object in this JVM.
	 */
	public Map<String, Integer> getResources() {
		if (resources == null)
			resources = new HashMap<>();
		return resources;
	}

	public Map<String, Integer> getReservedResources() {
		if (reservedResources == null)
			reservedResources = new HashMap<>();
		return reservedResources;
	}

	/**
	 * The node is marked as checked even when the result is false or an exception is thrown. User
	 * agents never qualify, and a resource name with no count throws instead of returning false.
	 * Otherwise one unit is reserved while reservations are below the count: with count 2 and 1
	 * reserved, a call reserves the second and returns true, and the next returns false.
	 */
	@ScriptApi("Whether or not the node has specified resource, if yes, specified resource will "
			+ "be deducted from resource pool if the node is eventually selected to run steps. Only safe to "
			+ "be used in node selection setting of a step.")
	public boolean hasResource(String resource) {
		resourceChecked = true;
		
		if (isUserAgent())
			return false;
		
		Integer count = getResources().get(resource);
		if (count == null)
			throw new QuickbuildException("Resource '" + resource + "' is not defined.");
		Integer reservedCount = getReservedResources().get(resource);
		if (reservedCount == null)
			reservedCount = 0;
		
		if (count > reservedCount) {
			reservedCount++;
			getReservedResources().put(resource, reservedCount);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each defined resource loses its reserved units and one more step is counted; names reserved
	 * but not defined are ignored, and the reservation map is not changed here.
	 */
	public void takeReservedResources() {
		for (Map.Entry<String, Integer> entry: getResources().entrySet()) {
			Integer reservedCount = getReservedResources().get(entry.getKey());
			if (reservedCount == null)
				reservedCount = 0;
			entry.setValue(entry.getValue() - reservedCount);
		}
		stepCount++;
	}

	public int getStepCount() {
		return stepCount;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	public Map<Long, String> getWorkspaceUsages() {
		if (workspaceUsages == null)
			workspaceUsages = new HashMap<>();
		return workspaceUsages;
	}

	/**
	 * Falls back to this JVM's agent token when none has been set.
	 */
	public String getToken() {
		if (token == null)
			return Bootstrap.getAgentToken();
		else
			return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isResourceChecked() {
		return resourceChecked;
	}

	public void setResourceChecked(boolean resourceChecked) {
		this.resourceChecked = resourceChecked;
	}

	/**
	 * The server node sorts first; agents sort by address ignoring case, e.g. "Build1:8811" before
	 * "build2:8811".
	 */
	@Override
	public int compareTo(GridNode o) {
		if (isServer())
			return -1;
		else if (o.isServer)
			return 1;
		else
			return getAddress().compareToIgnoreCase(o.getAddress());
	}

	public Date getLastJobDate() {
		return lastJobDate;
	}

	public void setLastJobDate(Date lastJobDate) {
		this.lastJobDate = lastJobDate;
	}

	public CloudProfile getCloudProfile() {
		return cloudProfile;
	}

	public void setCloudProfile(CloudProfile cloudProfile) {
		this.cloudProfile = cloudProfile;
	}

	public String getLaunchId() {
		return launchId;
	}

	public void setLaunchId(String launchId) {
		this.launchId = launchId;
	}

	public NodeCharacteristics getCharacteristics() {
		return characteristics;
	}

	public void setCharacteristics(NodeCharacteristics characteristic) {
		this.characteristics = characteristic;
	}

	/**
	 * Held in an AtomicLong so increaseUsedCount can run from several threads without the instance
	 * lock.
	 */
	public Long getUsedCount() {
		return usedCount.get();
	}

	public void setUsedCount(Long usedCount) {
		this.usedCount.set(usedCount);
	}

	public void increaseUsedCount() {
		this.usedCount.incrementAndGet();
	}

	public boolean isStopping() {
		return stopping;
	}

	public void setStopping(boolean stopping) {
		this.stopping = stopping;
	}
}
