/*
 * Plain holder for the build id, build variables and step path passed to the resource allocation
 * task when a step needs a node.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.Map;

public class StepInfo {
    private Long buildId;
    
	/**
	 * setVars stores the given map reference as is.
	 */
	private Map<String, VariableWrapper> vars;
	
    private StepPath stepPath;

    
	public Long getBuildId() {
		return buildId;
	}

	public void setBuildId(Long buildId) {
		this.buildId = buildId;
	}

	public Map<String, VariableWrapper> getVars() {
		return vars;
	}

	public void setVars(Map<String, VariableWrapper> vars) {
		this.vars = vars;
	}

	public StepPath getStepPath() {
		return stepPath;
	}

	public void setStepPath(StepPath stepPath) {
		this.stepPath = stepPath;
	}

}
