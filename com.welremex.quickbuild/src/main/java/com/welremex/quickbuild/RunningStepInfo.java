/*
 * Mutable Serializable bean that ties a running step's path and StepRuntime to the ids of its
 * request, build and configuration. Every field starts null until its setter is called.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.stepsupport.StepRuntime;

import java.io.Serializable;

public class RunningStepInfo implements Serializable {

	private String requestId;
	
	private Long buildId;
	
	private Long configurationId;
	
	private String stepPath;
	
	/**
	 * Serialized with the bean, so a StepRuntime that is not serializable makes serialization fail
	 * with NotSerializableException.
	 */
	private StepRuntime stepRuntime;
	
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public Long getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(Long configurationId) {
		this.configurationId = configurationId;
	}

	public Long getBuildId() {
		return buildId;
	}

	public void setBuildId(Long buildId) {
		this.buildId = buildId;
	}

	public String getStepPath() {
		return stepPath;
	}

	public void setStepPath(String stepPath) {
		this.stepPath = stepPath;
	}

	public StepRuntime getStepRuntime() {
		return stepRuntime;
	}

	public void setStepRuntime(StepRuntime stepRuntime) {
		this.stepRuntime = stepRuntime;
	}
	
}
