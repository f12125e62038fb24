/*
 * A serializable bean that carries a job's name, load factor, configuration and build ids, and
 * build version between nodes, exposed through plain getters and setters.
 */
package com.welremex.quickbuild.grid;

import java.io.Serializable;

public class GridJobInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String jobName;
	
	private int loadFactor;
	
	/**
	 * The Long fields default to null, unlike loadFactor, which defaults to 0.
	 */
	private Long configurationId;
	
	private Long buildId;
	
	private String buildVersion;

	public String getName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public int getLoadFactor() {
		return loadFactor;
	}

	public void setLoadFactor(int loadFactor) {
		this.loadFactor = loadFactor;
	}

	public Long getBuildId() {
		return buildId;
	}

	public void setBuildId(Long buildId) {
		this.buildId = buildId;
	}

	public Long getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(Long configurationId) {
		this.configurationId = configurationId;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}

}
