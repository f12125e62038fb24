/*
 * Schedules a single step onto a grid node and folds the result back into the local build. map
 * first asks the grid to allocate a node and resources for the step, blocking until the allocation
 * arrives. It then records the wait time and sends one StepExecutionJob to the allocated node.
 * reduce takes that sole job and rethrows its failure. Under the build request lock it copies
 * reports, repositories, step runtimes, steps and variables from the job's copy of the build into
 * this one, rebinding merged repositories and steps to the local build.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.BuildAwareTask;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.SecretAwareString;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.GridTaskFuture;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.resource.ResourceAllocateTask;
import com.welremex.quickbuild.resource.ResourceAllocation;
import com.welremex.quickbuild.stepsupport.StepRuntime.Status;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class StepExecutionTask extends BuildAwareTask<StepPath, Void> {

	public StepExecutionTask(Build build) {
		super(build);
	}

	@Override
	public Void reduce(Collection<GridJob> jobs) {
		// Only the first job is read, matching the single-entry map that map builds.
		StepExecutionJob job = (StepExecutionJob) jobs.iterator().next();
		if (job.getException() != null)
			throw new RuntimeException("Error executing step execution job.", job.getException());
		Build jobBuild = job.getBuild();
		Build build = getBuild();
		
		synchronized(build.getRequest()) {
			// Reports are replaced wholesale here rather than merged entry by entry.
			build.setReports(jobBuild.getReports());

			// Merge repository information
			build.getRepositoryRuntimes().putAll(jobBuild.getRepositoryRuntimes());
			build.getRepositoryCache().putAll(jobBuild.getRepositoryCache());
			// Merged repositories were attached to the job's build, so each is pointed back at
			// this build.
			for (Repository<?> repository: build.getRepositoryCache().values())
				if (repository != null)
					repository.setBuild(build);
			
			// Merge step runtime information
			for (Map.Entry<String, StepRuntime> entry: jobBuild.getStepRuntimes().entrySet()) {
				StepRuntime originalRuntime = build.getStepRuntimes().get(entry.getKey());
				// An incoming runtime wins unless it would replace a non-IDLE runtime with an IDLE
				// one; e.g. a local FAILED against an incoming IDLE keeps FAILED, while a local
				// IDLE against an incoming RUNNING takes RUNNING.
				if (originalRuntime == null || originalRuntime.getStatus() == Status.IDLE || entry.getValue().getStatus() != Status.IDLE) {
					build.getStepRuntimes().put(entry.getKey(), entry.getValue());
				}
			}

			// Merge step information
			for (Map.Entry<StepPath, Step> entry: jobBuild.getStepCache().entrySet()) {
				Step originalStep = build.getStepCache().get(entry.getKey());
				// Same IDLE guard as for runtimes above, applied to the step cache.
				if (originalStep == null || originalStep.getStatus() == Status.IDLE || entry.getValue().getStatus() != Status.IDLE) {
					build.getStepCache().put(entry.getKey(), entry.getValue());
				}
			}
			for (Step step: build.getStepCache().values())
				if (step != null)
					step.setBuild(build);
			
			// Merge variable information
			build.getVariables().putAll(jobBuild.getVariables());
			
			// Each secret value is wrapped in a new SecretAwareString instance instead of putting
			// the job build's instance into this build.
			for (Map.Entry<String, SecretAwareString> entry: jobBuild.getSecretAwareVariableValues().entrySet())
				build.getSecretAwareVariableValues().put(entry.getKey(), new SecretAwareString(entry.getValue()));
		}
		
		return null;
	}

	@Override
	protected Map<GridJob, GridNode> map(StepPath arg) {
		Step step = getBuild().getStep(arg);
		if (step == null)
			throw new QuickbuildException("Step '" + arg + "' is not found in current build.");
		
		// WAITING spans the wait for resources; the status becomes RUNNING only after the
		// allocation returns.
		step.setStatus(Status.WAITING);
		long time = System.currentTimeMillis();
		StepInfo stepInfo = new StepInfo();
		stepInfo.setBuildId(getBuild().getId());
		stepInfo.setVars(getBuild().getVariables());
		stepInfo.setStepPath(step.getPath());
		
		// Blocks on get() until the grid allocates a node; the allocation's variables are then
		// merged into the build's variables.
		GridTaskFuture<ResourceAllocation> taskFuture = Grid.instance.execute(new ResourceAllocateTask(), stepInfo);
		ResourceAllocation allocation = taskFuture.get();
		
		step.setNode(allocation.getNode());
		step.setResources(allocation.getResources());
		getBuild().getVariables().putAll(allocation.getVariables());
		
		// The wait spans from before the allocation request to its return; e.g. a request at t and
		// an allocation at t+1500 ms gives 1500.
		step.setWaitDuration(System.currentTimeMillis() - time);
		step.setStatus(Status.RUNNING);
		
		Map<GridJob, GridNode> map = new HashMap<>();
		// The job is keyed to the allocated node, so it runs there rather than locally.
		map.put(new StepExecutionJob(getId(), getBuild(), arg), step.getNode());
		return map;
	}
}
