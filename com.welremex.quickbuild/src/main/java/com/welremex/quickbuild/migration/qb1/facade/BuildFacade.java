package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A build of 1.x. configuration holds the id of the configuration facade.
 */
public class BuildFacade implements Serializable {

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	private Long configuration;

	public Long getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Long configuration) {
		this.configuration = configuration;
	}

	private String version = "";

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	private java.util.Date startDate;

	public java.util.Date getStartDate() {
		return startDate;
	}

	public void setStartDate(java.util.Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Null while the build had not finished.
	 */
	private java.util.Date endDate;

	public java.util.Date getEndDate() {
		return endDate;
	}

	public void setEndDate(java.util.Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * "successful", "failed" or another 1.x status text.
	 */
	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The repositories as they were checked out for this build, with their revisions.
	 */
	private java.util.List repositories;

	public java.util.List getRepositories() {
		if (repositories == null)
			repositories = new java.util.ArrayList();
		return repositories;
	}

	public void setRepositories(java.util.List repositories) {
		this.repositories = repositories;
	}

}
