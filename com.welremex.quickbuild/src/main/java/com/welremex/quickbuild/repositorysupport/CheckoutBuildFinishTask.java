package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.BuildAwareJob;
import com.welremex.quickbuild.BuildAwareTask;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs Repository.buildFinished for the repository of a checkout step, on the node the 
 * checkout step ran on. The parameter is the checkout step.
 */
public class CheckoutBuildFinishTask extends BuildAwareTask<CheckoutStep, Void> {

	public CheckoutBuildFinishTask(Build build) {
		super(build);
	}

	@Override
	protected Void reduce(Collection<GridJob> results) {
		for (GridJob job: results)  {
			if (job.getException() != null) 
				throw new RuntimeException("Error executing checkout build finish job.", job.getException());
		}
		return null;
	}

	@Override
	protected Map<BuildAwareJob, GridNode> map(CheckoutStep checkoutStep) {
		Map<BuildAwareJob, GridNode> map = new HashMap<>();
		map.put(new CheckoutBuildFinishJob(getId(), getBuild(), checkoutStep.getPath()), checkoutStep.getNode());
		return map;
	}

}
