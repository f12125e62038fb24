/*
 * Wraps resource allocation as a grid task. map turns the step's build id, variables and step path
 * into one ResourceAllocateJob bound to the server node. reduce takes that executed job back and
 * either rethrows its recorded exception wrapped in a RuntimeException or returns the allocation
 * the job stored. setAttribute and jobFinished do nothing.
 */
package com.welremex.quickbuild.resource;

import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.GridTask;
import com.welremex.quickbuild.stepsupport.StepInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ResourceAllocateTask extends GridTask<StepInfo, ResourceAllocation> {

	@Override
	public void setAttribute(String key, String value) {
	}

	@Override
	public void jobFinished(GridJob job, GridNode node) {
	}

	@Override
	protected Map<? extends GridJob, GridNode> map(StepInfo stepInfo) {
		Map<GridJob, GridNode> map = new HashMap<>();
		map.put(new ResourceAllocateJob(getId(), stepInfo.getBuildId(), 
				stepInfo.getVars(), stepInfo.getStepPath()), Grid.instance.getServerNode());
		return map;
	}

	@Override
	protected ResourceAllocation reduce(Collection<GridJob> executedJobs) {
		// map creates a single job, so the first executed job is that allocate job.
		ResourceAllocateJob job = (ResourceAllocateJob) executedJobs.iterator().next();
		if (job.getException() != null)
			throw new RuntimeException("Error executing resource allocate job.", job.getException());
		else
			return job.getResourceAllocation();
	}

}
