/*
 * Grid task that sends one CheckConditionJob to the node of the build's master step. When the job
 * finishes, the task copies repository runtimes, the repository cache, variables and secret-aware
 * variable values from the job's build onto the local build, then returns whether the build is
 * necessary.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.GridTask;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class CheckConditionTask extends GridTask<Build, Boolean> {
	
	private Build build;
	
	public CheckConditionTask(Build build) {
		this.build = build;
	}
	
	@Override
	protected Map<? extends GridJob, GridNode> map(Build build) {
		Map<GridJob, GridNode> map = new HashMap<GridJob, GridNode>();

		Step masterStep = build.getMasterStep();
		GridNode node = masterStep.getNode();
		// A master step without a node makes Validate throw IllegalArgumentException before any
		// job is created.
		Validate.notNull(node);
		map.put(new CheckConditionJob(getId(), build), node);
		
		return map;
	}

	@Override
	protected Boolean reduce(Collection<GridJob> jobs) {
		// map creates exactly one job, so the first job is the check condition job. An exception
		// recorded by that job is rethrown, wrapped, to the caller.
		CheckConditionJob job = (CheckConditionJob) jobs.iterator().next();
		if (job.getException() != null) 
			throw new RuntimeException("Error executing check condition job.", job.getException());

		Build jobBuild = job.getBuild();
		/*
		 * Put on the existing maps of the build instead of replacing them with 
		 * the job build's maps.
		 */
		synchronized (build.getRequest()) {
			build.getRepositoryRuntimes().putAll(jobBuild.getRepositoryRuntimes());

			build.getRepositoryCache().putAll(jobBuild.getRepositoryCache());
			// Repositories copied from the job still refer to the job's build. Rebinding them
			// makes later repository calls act on this build. Null cache entries are skipped.
			for (Repository<?> repository : build.getRepositoryCache().values()) {
				if (repository != null) 
					repository.setBuild(build);
			}
			
			build.getVariables().putAll(jobBuild.getVariables());
			for (Map.Entry<String, SecretAwareString> entry : 
					jobBuild.getSecretAwareVariableValues().entrySet()) {
				// Each value is stored as a new SecretAwareString built from the job's value, not
				// as the job's own instance.
				build.getSecretAwareVariableValues().put(entry.getKey(), new SecretAwareString(entry.getValue()));
			}
		}

		return job.isNecessary();
	}

	@Override
	public void jobFinished(GridJob job, GridNode node) {
	}
	
	@Override
	public void setAttribute(String key, String value) {
	}
	
}
