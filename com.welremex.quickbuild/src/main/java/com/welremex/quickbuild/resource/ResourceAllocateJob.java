/*
 * Runs resource allocation for one build step as a grid job that must execute on the server.
 * execute asks BuildEngine to allocate for the stored build id, variables and step path, and keeps
 * the returned ResourceAllocation in a field so the submitting task can read it back through
 * getResourceAllocation once the job has run.
 */
package com.welremex.quickbuild.resource;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.Map;

import org.apache.commons.lang.Validate;

public class ResourceAllocateJob extends GridJob {

	private static final long serialVersionUID = 1L;
	
	private Long buildId;
	
	private Map<String, VariableWrapper> vars;
	private StepPath stepPath;

	private ResourceAllocation resourceAllocation;
	
	public ResourceAllocateJob(String taskId, Long buildId, Map<String, VariableWrapper> vars, 
			StepPath stepPath) {
		super(taskId);
		
		this.buildId = buildId;
		this.vars = vars;
		this.stepPath = stepPath;
	}

	@Override
	protected void execute() {
		// Validate.isTrue throws IllegalArgumentException when this is not the server, so
		// allocation is never attempted on another node.
		Validate.isTrue(Bootstrap.isServer());
		resourceAllocation = BuildEngine.instance.allocateResource(buildId, vars, stepPath);
	}

	public Long getBuildId() {
		return buildId;
	}

	public Map<String, VariableWrapper> getVars() {
		return vars;
	}

	public ResourceAllocation getResourceAllocation() {
		return resourceAllocation;
	}

}
