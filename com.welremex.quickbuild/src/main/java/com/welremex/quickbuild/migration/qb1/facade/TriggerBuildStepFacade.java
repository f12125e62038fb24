/*
 * Serializable bean for a step that triggers a build of another configuration: the configuration's
 * hierarchy name, a servlet URL with user and password, the version to build as, a build
 * condition, the variables for the triggered build, and the step's own name, description and
 * necessary condition. Strings start empty and the variable map is created on first read.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A step triggering a build of another configuration, possibly on another server.
 */
public class TriggerBuildStepFacade implements Serializable {

	private String configurationHierarchyName = "";

	public String getConfigurationHierarchyName() {
		return configurationHierarchyName;
	}

	public void setConfigurationHierarchyName(String configurationHierarchyName) {
		this.configurationHierarchyName = configurationHierarchyName;
	}

	private String servletUrl = "";

	public String getServletUrl() {
		return servletUrl;
	}

	public void setServletUrl(String servletUrl) {
		this.servletUrl = servletUrl;
	}

	private String user = "";

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Kept as the plain string given to the setter; this bean does no encoding of its own.
	 */
	private String password = "";

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private String buildAsVersion = "";

	public String getBuildAsVersion() {
		return buildAsVersion;
	}

	public void setBuildAsVersion(String buildAsVersion) {
		this.buildAsVersion = buildAsVersion;
	}

	private String buildNecessaryCondition = "";

	public String getBuildNecessaryCondition() {
		return buildNecessaryCondition;
	}

	public void setBuildNecessaryCondition(String buildNecessaryCondition) {
		this.buildNecessaryCondition = buildNecessaryCondition;
	}

	/**
	 * Variable names to VariableFacade values passed to the triggered build.
	 */
	private java.util.Map variables;

	/**
	 * Creates a LinkedHashMap on first read, so entries keep the order they were put in; the live
	 * map is returned, so callers fill it in place.
	 */
	public java.util.Map getVariables() {
		if (variables == null)
			variables = new java.util.LinkedHashMap();
		return variables;
	}

	/**
	 * Null may be stored here; the next getVariables call replaces it with a new empty map.
	 */
	public void setVariables(java.util.Map variables) {
		this.variables = variables;
	}

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private String stepNecessaryCondition = "";

	public String getStepNecessaryCondition() {
		return stepNecessaryCondition;
	}

	public void setStepNecessaryCondition(String stepNecessaryCondition) {
		this.stepNecessaryCondition = stepNecessaryCondition;
	}

}
