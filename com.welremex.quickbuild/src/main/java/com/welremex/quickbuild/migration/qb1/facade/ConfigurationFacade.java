/*
 * Holds one build configuration's settings as a serializable JavaBean of plain fields. Each field
 * has a getter and a setter, and each setter stores the given value or reference unchanged.
 * Getters for the collections (repositories, builders, notifiers, steps, login mappings, promote
 * destinations and variables) create an empty collection on first read, so callers can add to the
 * result directly. Nothing is validated and no call order is required; string fields start empty
 * while object and wrapper fields start as null.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.List;

public class ConfigurationFacade implements Serializable {

	/**
	 * Starts as an empty string rather than null, but the setter accepts null, so callers cannot
	 * assume getName is non-null once it has been set.
	 */
	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String val) {
		this.name = val;
	}

	/**
	 * Wrapper type, so a fresh instance reports null here until setParent is called.
	 */
	private Long parent;

	public Long getParent() {
		return parent;
	}

	public void setParent(Long val) {
		this.parent = val;
	}

	/**
	 * Raw list with no element type, so any objects can be stored and readers must cast what they
	 * take out.
	 */
	private java.util.List repositories;

	/**
	 * Returns the stored list, not a copy, so adding to the result changes this bean; after
	 * setRepositories(null) the next read installs a new empty list.
	 */
	public java.util.List getRepositories() {
		if (repositories == null)
			repositories = new java.util.ArrayList();
		return repositories;
	}

	/**
	 * Keeps the caller's list by reference, so later changes to that list show through
	 * getRepositories.
	 */
	public void setRepositories(java.util.List val) {
		this.repositories = val;
	}

	private java.util.List builders;

	/**
	 * Same lazy creation as getRepositories; each collection is created on its own, so reading one
	 * does not create the others.
	 */
	public java.util.List getBuilders() {
		if (builders == null)
			builders = new java.util.ArrayList();
		return builders;
	}

	public void setBuilders(java.util.List val) {
		this.builders = val;
	}

	private java.util.List notifiers;

	public java.util.List getNotifiers() {
		if (notifiers == null)
			notifiers = new java.util.ArrayList();
		return notifiers;
	}

	public void setNotifiers(java.util.List val) {
		this.notifiers = val;
	}

	private java.util.List steps;

	public java.util.List getSteps() {
		if (steps == null)
			steps = new java.util.ArrayList();
		return steps;
	}

	public void setSteps(java.util.List val) {
		this.steps = val;
	}

	private java.util.List loginMappings;

	public java.util.List getLoginMappings() {
		if (loginMappings == null)
			loginMappings = new java.util.ArrayList();
		return loginMappings;
	}

	public void setLoginMappings(java.util.List val) {
		this.loginMappings = val;
	}

	private String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String val) {
		this.description = val;
	}

	/**
	 * Unlike most text fields here, this one starts as null, so getStatus returns null until set;
	 * logLevel behaves the same way.
	 */
	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String val) {
		this.status = val;
	}

	/**
	 * The caller's Date object is kept by reference, so changing that Date afterwards changes what
	 * getStatusDate reports.
	 */
	private java.util.Date statusDate;

	public java.util.Date getStatusDate() {
		return statusDate;
	}

	public void setStatusDate(java.util.Date val) {
		this.statusDate = val;
	}

	/**
	 * Typed as Object, so any value is accepted and readers must know the concrete type to cast
	 * it; buildCleanupStrategy is held the same way.
	 */
	private Object schedule;

	public Object getSchedule() {
		return schedule;
	}

	public void setSchedule(Object val) {
		this.schedule = val;
	}

	private String buildNecessaryCondition = "";

	public String getBuildNecessaryCondition() {
		return buildNecessaryCondition;
	}

	public void setBuildNecessaryCondition(String val) {
		this.buildNecessaryCondition = val;
	}

	private String nextBuildVersion = "";

	public String getNextBuildVersion() {
		return nextBuildVersion;
	}

	public void setNextBuildVersion(String val) {
		this.nextBuildVersion = val;
	}

	private String configurationSpecificWorkingDir = "";

	public String getConfigurationSpecificWorkingDir() {
		return configurationSpecificWorkingDir;
	}

	public void setConfigurationSpecificWorkingDir(String val) {
		this.configurationSpecificWorkingDir = val;
	}

	private String configurationSpecificCheckoutsDir = "";

	public String getConfigurationSpecificCheckoutsDir() {
		return configurationSpecificCheckoutsDir;
	}

	public void setConfigurationSpecificCheckoutsDir(String val) {
		this.configurationSpecificCheckoutsDir = val;
	}

	private String configurationSpecificPublishDir = "";

	public String getConfigurationSpecificPublishDir() {
		return configurationSpecificPublishDir;
	}

	public void setConfigurationSpecificPublishDir(String val) {
		this.configurationSpecificPublishDir = val;
	}

	/**
	 * Primitive, so it reads false until set and can never be null.
	 */
	private boolean buildCleanly;

	public boolean isBuildCleanly() {
		return buildCleanly;
	}

	public void setBuildCleanly(boolean val) {
		this.buildCleanly = val;
	}

	private Object buildCleanupStrategy;

	public Object getBuildCleanupStrategy() {
		return buildCleanupStrategy;
	}

	public void setBuildCleanupStrategy(Object val) {
		this.buildCleanupStrategy = val;
	}

	private String logLevel;

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String val) {
		this.logLevel = val;
	}

	private String queueName = "";

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String val) {
		this.queueName = val;
	}

	private java.util.Map variables;

	/**
	 * Created as a LinkedHashMap, so iteration follows insertion order; a map passed to
	 * setVariables keeps whatever ordering that map has.
	 */
	public java.util.Map getVariables() {
		if (variables == null)
			variables = new java.util.LinkedHashMap();
		return variables;
	}

	public void setVariables(java.util.Map val) {
		this.variables = val;
	}

	private String guid = "";

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	private Long order;

	public Long getOrder() {
		return order;
	}

	public void setOrder(Long order) {
		this.order = order;
	}

	private List promoteDestinations;

	public java.util.List getPromoteDestinations() {
		if (promoteDestinations == null)
			promoteDestinations = new java.util.ArrayList();
		return promoteDestinations;
	}

	public void setPromoteDestinations(java.util.List val) {
		this.promoteDestinations = val;
	}

	/**
	 * A single destination held apart from the promoteDestinations list; setting one does not
	 * touch the other.
	 */
	private PromoteDestinationFacade promoteDestination;

	public PromoteDestinationFacade getPromoteDestination() {
		return promoteDestination;
	}

	public void setPromoteDestination(PromoteDestinationFacade promoteDestination) {
		this.promoteDestination = promoteDestination;
	}

	private PromoteSettingFacade promoteSetting;

	public PromoteSettingFacade getPromoteSetting() {
		return promoteSetting;
	}

	public void setPromoteSetting(PromoteSettingFacade promoteSetting) {
		this.promoteSetting = promoteSetting;
	}

	private BuildSettingFacade buildSetting;

	public BuildSettingFacade getBuildSetting() {
		return buildSetting;
	}

	public void setBuildSetting(BuildSettingFacade buildSetting) {
		this.buildSetting = buildSetting;
	}

	/**
	 * Null on a fresh instance; nothing in this bean assigns an id by itself.
	 */
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Primitive int, so an unset value reads as 0.
	 */
	private int entityVersion;

	public int getEntityVersion() {
		return entityVersion;
	}

	public void setEntityVersion(int entityVersion) {
		this.entityVersion = entityVersion;
	}

}
