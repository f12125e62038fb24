/*
 * Declares the server-side operations: queries and entity get/load, node lookups, step and build
 * updates, build requests and cancellation, permissions, artifacts, changes, variables and
 * auditing. Guice's @ImplementedBy binds it to ServerServiceImpl unless another binding is given.
 * Queries, criteria, entities and several result lists cross it as byte arrays, while node lookups
 * and some build calls use typed values.
 */
package com.welremex.quickbuild.grid;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.ServerServiceImpl;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.LockOptions;

@ImplementedBy(ServerServiceImpl.class)
public interface ServerService {

	String SERVICE_PATH = "/service/server";
	
	/**
	 * executeUpdate is the only query call returning a plain count; the other query and criteria
	 * calls return their results as byte arrays.
	 */
	int executeUpdate(byte[] queryBytes);
	
	byte[] queryList(byte[] queryBytes);
	
	byte[] queryUniqueResult(byte[] queryBytes);
	
	byte[] criteriaList(byte[] criteriaBytes);
	
	byte[] criteriaUniqueResult(byte[] criteriaBytes);
	
	/**
	 * get and load each have four overloads: the entity is chosen by Class or by entity name, with
	 * or without Hibernate LockOptions, and every overload returns the entity as bytes.
	 */
	byte[] get(Class<?> entityClass, Serializable entityId);
	
	byte[] get(String entityName, Serializable entityId);
	
	byte[] get(Class<?> entityClass, Serializable entityId, LockOptions lockOptions);

	byte[] get(String entityName, Serializable entityId, LockOptions lockOptions);
	
	byte[] load(Class<?> entityClass, Serializable entityId);
	
	byte[] load(String entityName, Serializable entityId);
	
	byte[] load(Class<?> entityClass, Serializable entityId, LockOptions lockOptions);

	byte[] load(String entityName, Serializable entityId, LockOptions lockOptions);
	
	boolean checkReport(Long buildId, String reportName);
	
	GridNode getServerNode();
	
	/**
	 * Node lookups return GridNode objects directly rather than bytes.
	 */
	Collection<GridNode> getBuildAgentNodes();
	
	GridNode getAgentNodeById(UUID nodeId); 
	
	GridNode getAgentNodeByAddress(String nodeAddress);
	
	GridNode getNodeById(UUID nodeId);
	
	GridNode getNodeByAddress(String nodeAddress);
	
	GridNode getUserAgentNode(Long userId);
	
	void stepUpdated(Long buildId, StepPath stepPath, StepRuntime stepInstance);

	void stepSkipped(Long buildId, StepPath stepPath);
	
	Long getId(String name);
	
	void repositoryMigrated(Long repositoryId, byte[] stepBytes);
	
	void stepMigrated(Long stepId, byte[] stepBytes);
	
	/**
	 * Both lookups take a request token alongside the id.
	 */
	Long getBuildId(String requestId, String requestToken);
	
	Build.Status getBuildStatus(Long buildId, String requestToken);
	
	RequestResult requestBuild(Long configurationId, boolean block, BuildRequest request);

	/**
	 * Cancellation comes in two forms, with and without a request token.
	 */
	void cancelBuildRequest(String requestId);
	
	void cancelBuildRequest(String requestId, String requestToken);
	
	void saveVariable(Long buildId, String variable, String value);
	
	String getConfigurationPublishDir(Long configurationId);
	
	String getBuildPublishDir(Long buildId);
	
	List<Changeset> readChanges(Long buildId, String repositoryName);
	
	List<String> listArtifacts(Long buildId, String paths, String pattern);

	void writeChanges(Long buildId, String repositoryName, List<Changeset> changes);
	
	/**
	 * Permission checks go either by principal and permission name or by user id, and both take a
	 * task id and a scopes string.
	 */
	boolean hasPermission(String principal, String permission, Long taskId, String scopes);
	
	boolean hasPermission(Long userId, Long taskId, String scopes);
	
	Object getPreviousRepositoryRuntimeCustomData(Long currentBuildId, String repositoryName);
	
	Object getPreviousStepRuntimeCustomData(Long currentBuildId, String stepPath);
	
	void saveRepositoryRuntimeCustomData(Long buildId, String repositoryName, Object customData);
	
	Long getConfigurationId(String userName);
	
	void setUserAttributes(String userName, Map<String, String> userAttributes);
	
	Resource getResource(String resourceName);
	
	/**
	 * Build requests come back serialized, selected by configuration alone or by build and
	 * configuration.
	 */
	byte[] getBuildRequests(Long configurationId);
	
	byte[] getRunningSteps(String nodePath);
	
	byte[] getBuildRequests(Long buildId, Long configurationId);
	
	void audit(Long configurationId, String action, String entityName, String entityId, String desc);
	
	void flushBuildVariables(Long buildId, Collection<VariableWrapper> variables);
}
