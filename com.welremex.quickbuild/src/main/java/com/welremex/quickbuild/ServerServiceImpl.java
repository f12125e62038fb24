/*
 * Serves server-side requests from grid nodes. Persistence calls arrive as serialized query or
 * criteria carriers; each is rebuilt against the current Hibernate session and run, and the result
 * goes back as serialized bytes. Node lookups check the local server node first and fall back to
 * the agent manager. Build, step, variable, change and artifact calls are forwarded to the build
 * engine, the build and configuration managers and the changes recorder extensions, with incoming
 * ids first loaded as entities. Publish-directory and artifact reads push the loaded build or
 * configuration onto Context and pop it in a finally block, so the stack stays balanced even when
 * resolution throws.
 */
package com.welremex.quickbuild;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.IdManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.extensionpoint.ChangesRecorder;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.ServerService;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.AgentCriteriaCarrier;
import com.welremex.quickbuild.persistence.AgentQueryCarrier;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.RepositoryRuntime;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.internal.util.SerializationHelper;

@Singleton
public class ServerServiceImpl implements ServerService {

	@Inject
	private AgentManager agentManager;
	
	@Inject 
	private IdManager idManager;
	
	@Inject
	private UserManager userManager;
	
	@Inject
	private ConfigurationManager configurationManager;
	
	@Inject
	private BuildEngine buildEngine;
	
	@Inject
	private BuildManager buildManager;
	
	public ServerServiceImpl() {
		// Construction throws unless Bootstrap reports this process as the server, so the
		// singleton can only be created there.
		Validate.isTrue(Bootstrap.isServer());
	}
	
	@Override
	public int executeUpdate(byte[] carrierBytes) {
		// The carrier is assembled against the session bound to the current call, and the caller
		// gets the update count that Hibernate reports.
		Session session = SessionManager.getSession();
		AgentQueryCarrier carrier = (AgentQueryCarrier) SerializationHelper.deserialize(carrierBytes);
		Query query = carrier.assembleQuery(session);
		return query.executeUpdate();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public byte[] queryList(byte[] carrierBytes) {
		AgentQueryCarrier carrier = (AgentQueryCarrier) SerializationHelper.deserialize(carrierBytes);
		Query query = carrier.assembleQuery(SessionManager.getSession());
		// The list is cast to Serializable so it can be serialized as-is; a returned list type
		// that is not Serializable makes the cast throw ClassCastException.
		return SerializationHelper.serialize((Serializable) query.list());
	}

	@Override
	public byte[] queryUniqueResult(byte[] carrierBytes) {
		AgentQueryCarrier carrier = (AgentQueryCarrier) SerializationHelper.deserialize(carrierBytes);
		Query query = carrier.assembleQuery(SessionManager.getSession());
		// uniqueResult gives null when nothing matches, and that null is serialized and returned;
		// more than one matching row makes Hibernate throw instead.
		Serializable result = (Serializable) query.uniqueResult();
		return SerializationHelper.serialize(result);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public byte[] criteriaList(byte[] carrierBytes) {
		AgentCriteriaCarrier carrier = (AgentCriteriaCarrier) SerializationHelper.deserialize(carrierBytes);
		Criteria criteria = carrier.assembleCriteria(SessionManager.getSession());
		// Same round trip as queryList, except the carrier rebuilds a Criteria rather than a
		// Query.
		return SerializationHelper.serialize((Serializable) criteria.list());
	}

	@Override
	public byte[] criteriaUniqueResult(byte[] carrierBytes) {
		AgentCriteriaCarrier carrier = (AgentCriteriaCarrier) SerializationHelper.deserialize(carrierBytes);
		Criteria criteria = carrier.assembleCriteria(SessionManager.getSession());
		return SerializationHelper.serialize((Serializable) criteria.uniqueResult());
	}

	@Override
	public byte[] get(Class<?> entityClass, Serializable id) {
		// Session.get returns null for an unknown id, so the caller receives serialized null
		// rather than an exception.
		return SerializationHelper.serialize((Serializable) SessionManager.getSession().get(entityClass, id));
	}

	@Override
	public byte[] get(String entityName, Serializable id) {
		return SerializationHelper.serialize((Serializable) SessionManager.getSession().get(entityName, id));
	}

	@Override
	public byte[] get(Class<?> entityClass, Serializable id, LockOptions lockOptions) {
		return SerializationHelper.serialize((Serializable) SessionManager.getSession().get(entityClass, id, lockOptions));
	}

	@Override
	public byte[] get(String entityName, Serializable id, LockOptions lockOptions) {
		return SerializationHelper.serialize((Serializable) SessionManager.getSession().get(entityName, id, lockOptions));
	}

	@Override
	public byte[] load(Class<?> entityClass, Serializable id) {
		Object entity = SessionManager.getSession().load(entityClass, id);
		// load may hand back an uninitialized proxy; initializing it here fetches the row before
		// serialization, so the bytes carry loaded state, and a missing row fails here with
		// Hibernate's object-not-found exception.
		Hibernate.initialize(entity);
		return SerializationHelper.serialize((Serializable) entity);
	}

	@Override
	public byte[] load(String entityName, Serializable id) {
		Object entity = SessionManager.getSession().load(entityName, id);
		Hibernate.initialize(entity);
		return SerializationHelper.serialize((Serializable) entity);
	}

	@Override
	public byte[] load(Class<?> entityClass, Serializable id, LockOptions lockOptions) {
		Object entity = SessionManager.getSession().load(entityClass, id, lockOptions);
		Hibernate.initialize(entity);
		return SerializationHelper.serialize((Serializable) entity);
	}

	@Override
	public byte[] load(String entityName, Serializable id, LockOptions lockOptions) {
		Object entity = SessionManager.getSession().load(entityName, id, lockOptions);
		Hibernate.initialize(entity);
		return SerializationHelper.serialize((Serializable) entity);
	}

	@Override
	public Collection<GridNode> getBuildAgentNodes() {
		return agentManager.getBuildAgents();
	}

	@Override
	public GridNode getServerNode() {
		// The server's own node comes from the local Grid instance, not from the agent manager.
		return Quickbuild.getInstance(Grid.class).getLocalNode();
	}
	
	@Override
	public GridNode getAgentNodeById(UUID nodeId) {
		return agentManager.getAgentById(nodeId);
	}

	@Override
	public GridNode getAgentNodeByAddress(String nodeAddress) {
		return agentManager.getAgentByAddress(nodeAddress);
	}

	@Override
	public GridNode getNodeById(UUID nodeId) {
		// The server node is checked first: an id equal to the local node's id returns that node,
		// and any other id is looked up among the agents.
		GridNode serverNode = getServerNode();
		if (serverNode.getId().equals(nodeId))
			return serverNode;
		else
			return getAgentNodeById(nodeId);
	}

	@Override
	public GridNode getNodeByAddress(String nodeAddress) {
		// Same order as getNodeById, but matching on address; an address that is neither the
		// server's nor a known agent's yields whatever the agent manager returns for it.
		GridNode serverNode = getServerNode();
		if (serverNode.getAddress().equals(nodeAddress))
			return serverNode;
		else
			return getAgentNodeByAddress(nodeAddress);
	}

	@Override
	public GridNode getUserAgentNode(Long userId) {
		// The id is resolved to a User through userManager.load, and the agent manager then maps
		// that user to its node.
		return agentManager.getUserAgent(userManager.load(userId));
	}

	@Override
	public void stepUpdated(Long buildId, StepPath stepPath, StepRuntime stepRuntime) {
		BuildEngine.instance.stepUpdated(buildId, stepPath, stepRuntime);
	}

	@Override
	public void stepSkipped(Long buildId, StepPath stepPath) {
		BuildEngine.instance.stepSkipped(buildId, stepPath);
	}

	@Override
	public Long getId(String name) {
		return idManager.getId(name);
	}

	@Override
	public void repositoryMigrated(Long configurationId, byte[] bytes) {
		// The bytes must deserialize to a Repository, or the cast throws ClassCastException before
		// anything is saved.
		configurationManager.saveRepository(configurationId, (Repository) SerializationHelper.deserialize(bytes));
	}
	
	@Override
	public void stepMigrated(Long configurationId, byte[] bytes) {
		// As with repositories, the bytes must deserialize to a Step before the configuration
		// manager saves it.
		configurationManager.saveStep(configurationId, (Step) SerializationHelper.deserialize(bytes));
	}

	@Override
	public RequestResult requestBuild(Long requesterId, boolean scheduled, BuildRequest request) {
		User requester;
		// A null requesterId is passed on as a null requester rather than looked up.
		if (requesterId == null)
			requester = null;
		else
			requester = userManager.load(requesterId);
		return buildEngine.requestBuild(requester, scheduled, request);
	}

	@Override
	public void saveVariable(Long configurationId, String varName, String varValue) {
		// The configuration is loaded by id first because saveVariable takes the entity, not the
		// id.
		Configuration configuration = configurationManager.load(configurationId);
		configurationManager.saveVariable(configuration, varName, varValue);
	}

	@Override
	public Long getBuildId(String requestId, String nodeAddress) {
		return buildEngine.getBuildId(requestId, nodeAddress);
	}

	@Override
	public String getBuildPublishDir(Long buildId) {
		// The build is pushed onto Context while its publish directory is resolved, and finally
		// pops it even if resolution throws.
		Build build = Quickbuild.getInstance(BuildManager.class).load(buildId);
		try {
			Context.push(build);
			return build.getPublishDir().getAbsolutePath();
		} finally {
			Context.pop();
		}
	}

	@Override
	public void flushBuildVariables(Long buildId, Collection<VariableWrapper> variables) {
		// Variables are persisted through the build manager first and only then handed to the
		// build engine for the same build.
		BuildManager.instance.saveVariables(buildId, variables);
		BuildEngine.instance.updateBuildVariables(buildId, variables);
	}

	@Override
	public String getConfigurationPublishDir(Long configurationId) {
		// Same push/resolve/pop pattern as getBuildPublishDir, applied to a configuration.
		Configuration configuration = Quickbuild.getInstance(ConfigurationManager.class).load(configurationId);
		try {
			Context.push(configuration);
			return configuration.getPublishDir().getAbsolutePath();
		} finally {
			Context.pop();
		}
	}

	@Override
	public Build.Status getBuildStatus(Long buildId, String nodeAddress) {
		return BuildEngine.instance.getBuildStatus(buildId, nodeAddress);
	}

	@Override
	public void writeChanges(Long buildId, String repositoryName, List<Changeset> changes) {
		// Every registered ChangesRecorder receives the same change list; with no extensions
		// registered, nothing is written.
		for (ChangesRecorder recorder: PluginManager.instance.getExtensions(ChangesRecorder.class)) { 
			recorder.write(buildId, repositoryName, changes);
		}
	}

	@Override
	public List<Changeset> readChanges(Long buildId, String repositoryName) {
		List<Changeset> changes = new ArrayList<>();
		// Results from all recorders are concatenated in extension order, a recorder returning
		// null is skipped, and with no recorders the list is empty.
		for (ChangesRecorder recorder: PluginManager.instance.getExtensions(ChangesRecorder.class)) {
			List<? extends Changeset> recordedChanges = recorder.read(buildId, repositoryName);
			if (recordedChanges != null)
				changes.addAll(recordedChanges);
		}
		return changes;
	}

	@Override
	public List<String> listArtifacts(Long buildId, String dir, String patterns) {
		Build build = BuildManager.instance.load(buildId);
		// The build stays on Context for the whole listing, and finally pops it on both return and
		// exception.
		Context.push(build);
		List<String> artifacts = new ArrayList<>();
		try {
			File publishDir = build.getPublishDir();
			// dir is resolved under the publish directory and filtered by patterns; directories
			// among the matches are skipped by the isFile check.
			for (File file: FileUtils.listFiles(new File(publishDir, dir), patterns)) {
				if (file.isFile()) {
					// substring(1) drops the first character of the relative path, so a relative
					// path returned as "/a/b.txt" is reported as "a/b.txt".
					artifacts.add(FileUtils.getRelativePath(file.getAbsolutePath(), 
							publishDir.getAbsolutePath()).substring(1));
				}
			}
			return artifacts;
		} finally {
			Context.pop();
		}
	}

	@Override
	public boolean hasPermission(String userName, String password, Long configurationId, String permission) {
		User user;
		// If either the name or the password is missing, no authentication is attempted and a null
		// user is checked for the permission.
		if (userName == null || password == null)
			user = null;
		else
			user = SecurityHelper.authenticate(userName, password, null);
		return SecurityHelper.hasPermission(user, ConfigurationManager.instance.load(configurationId), permission);
	}

	@Override
	public boolean hasPermission(Long userId, Long configurationId, String permission) {
		User user = UserManager.instance.load(userId);
		// Unlike the overload above, the user is loaded directly by id with no password check.
		return SecurityHelper.hasPermission(user, ConfigurationManager.instance.load(configurationId), permission);
	}

	@Override
	public void cancelBuildRequest(String requestId) {
		buildEngine.cancelRequest(requestId);
	}

	@Override
	public void cancelBuildRequest(String initiatingRequestId, String requestId) {
		buildEngine.cancelRequest(initiatingRequestId, requestId);
	}

	@Override
	public Object getPreviousRepositoryRuntimeCustomData(Long buildId, String repositoryName) {
		// The previous build is found from the loaded build; when there is none, the result is
		// null.
		Build previousBuild = buildManager.getPrevious(buildManager.load(buildId));
		if (previousBuild == null)
			return null;
		else {
			// Runtimes are keyed by repository name, so a name with no runtime in the previous
			// build also gives null.
			RepositoryRuntime runtime = previousBuild.getRepositoryRuntimes().get(repositoryName);
			if (runtime != null)
				return runtime.getCustomData();
			else
				return null;
		}
	}

	@Override
	public Object getPreviousStepRuntimeCustomData(Long buildId, String stepPathName) {
		Build previousBuild = buildManager.getPrevious(buildManager.load(buildId));
		if (previousBuild == null)
			return null;
		else {
			// Step runtimes are keyed by step path name; a missing entry returns null rather than
			// throwing.
			StepRuntime runtime = previousBuild.getStepRuntimes().get(stepPathName);
			if (runtime != null)
				return runtime.getCustomData();
			else
				return null;
		}
	}

	@Override
	public void saveRepositoryRuntimeCustomData(Long buildId, String repositoryName, Object customData) {
		Build build = buildManager.load(buildId);
		RepositoryRuntime runtime = build.getRepositoryRuntimes().get(repositoryName);
		// Validate.notNull throws IllegalArgumentException when the build has no runtime for that
		// repository, so data is only stored on an existing runtime before the build is saved.
		Validate.notNull(runtime);
		runtime.setCustomData(customData);
		buildManager.save(build);
	}

	@Override
	public Long getConfigurationId(String configurationPath) {
		Configuration configuration = configurationManager.get(configurationPath);
		// An unknown path gives a null configuration, which is returned as a null id.
		return configuration!=null?configuration.getId():null;
	}

	@Override
	public Resource getResource(String resourceName) {
		return CacheManager.instance.getResource(resourceName);
	}

	@Override
	public void audit(Long userId, String source, String action, String content,
			String previousContent) {
		String userName = null;
		// userName stays null when there is no id or the cache has no such user, and the audit
		// entry is still written.
		if (userId != null) {
			User user = CacheManager.instance.getUser(userId);
			if (user != null) {
				userName = user.getDisplayName();
			}
		}
		AuditManager.instance.audit(userName, source, action, content, previousContent);
	}

	@Override
	public byte[] getBuildRequests(Long configurationId) {
		// The engine's request collection is cast to Serializable and sent back as bytes, like the
		// persistence results above.
		return SerializationHelper.serialize((Serializable) BuildEngine.instance.getBuildRequests(configurationId));
	}

	@Override
	public byte[] getRunningSteps(String nodeAddress) {
		return SerializationHelper.serialize((Serializable) BuildEngine.instance.getRunningSteps(nodeAddress));
	}

	@Override
	public byte[] getBuildRequests(Long configurationId, Long triggerUserId) {
		return SerializationHelper.serialize((Serializable) BuildEngine.instance.getBuildRequests(configurationId, triggerUserId));
	}

	@Override
	public void setUserAttributes(String nodeAddress, Map<String, String> userAttributes) {
		GridNode node = Grid.instance.getNode(nodeAddress);
		// An address unknown to the grid is silently ignored.
		if (node != null)
			node.setUserAttributes(userAttributes, false);
	}

	@Override
	public boolean checkReport(Long buildId, String reportName) {
		return BuildEngine.instance.checkReport(buildId, reportName);
	}

}
