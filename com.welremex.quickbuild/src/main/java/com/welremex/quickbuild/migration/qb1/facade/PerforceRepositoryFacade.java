/*
 * Holds a 1.x Perforce repository as a serializable bean: connection settings (port, user,
 * password, client name, p4ExePath), client layout options, a quiet period, a login mapping
 * referred to by name, and the depot-to-client modules. All strings start as "" and the quiet
 * period as 0, so an unset field gives empty text or zero rather than null. The module list is the
 * only field created lazily.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A Perforce repository of 1.x.
 */
public class PerforceRepositoryFacade implements Serializable {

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

	/**
	 * A primitive long, so an absent value reads as 0; no unit is fixed by this bean.
	 */
	private long quietPeriod;

	public long getQuietPeriod() {
		return quietPeriod;
	}

	public void setQuietPeriod(long quietPeriod) {
		this.quietPeriod = quietPeriod;
	}

	private String port = "";

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	private String user = "";

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	private String password = "";

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private String userSuppliedClientName = "";

	public String getUserSuppliedClientName() {
		return userSuppliedClientName;
	}

	public void setUserSuppliedClientName(String userSuppliedClientName) {
		this.userSuppliedClientName = userSuppliedClientName;
	}

	private String p4ExePath = "";

	public String getP4ExePath() {
		return p4ExePath;
	}

	public void setP4ExePath(String p4ExePath) {
		this.p4ExePath = p4ExePath;
	}

	private String lineEnd = "";

	public String getLineEnd() {
		return lineEnd;
	}

	public void setLineEnd(String lineEnd) {
		this.lineEnd = lineEnd;
	}

	private String clientOptions = "";

	public String getClientOptions() {
		return clientOptions;
	}

	public void setClientOptions(String clientOptions) {
		this.clientOptions = clientOptions;
	}

	/**
	 * Refers to a LoginMappingFacade by its name rather than holding the object; the empty default
	 * means no mapping was set.
	 */
	private String loginMappingName = "";

	public String getLoginMappingName() {
		return loginMappingName;
	}

	public void setLoginMappingName(String loginMappingName) {
		this.loginMappingName = loginMappingName;
	}

	/**
	 * PerforceModuleFacade entries.
	 */
	private java.util.List<PerforceModuleFacade> modules;

	/**
	 * Never returns null: a null list is replaced by an empty ArrayList on the first call, and
	 * that live list is returned afterwards, so modules added to the result stay on this
	 * repository.
	 */
	public java.util.List<PerforceModuleFacade> getModules() {
		if (modules == null)
			modules = new java.util.ArrayList<PerforceModuleFacade>();
		return modules;
	}

	public void setModules(java.util.List<PerforceModuleFacade> modules) {
		this.modules = modules;
	}

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	private String checkoutRevision = "";

	public String getCheckoutRevision() {
		return checkoutRevision;
	}

	public void setCheckoutRevision(String checkoutRevision) {
		this.checkoutRevision = checkoutRevision;
	}

}
