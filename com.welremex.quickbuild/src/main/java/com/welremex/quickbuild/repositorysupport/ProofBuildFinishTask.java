/*
 * Grid task that sends one ProofBuildFinishJob for a repository to the build requester's own node.
 * reduce rethrows the first job failure wrapped in a RuntimeException and otherwise returns null.
 * A build with no requester is rejected in map before any job is created.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.BuildAwareJob;
import com.welremex.quickbuild.BuildAwareTask;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProofBuildFinishTask extends BuildAwareTask<String, Void> {

	public ProofBuildFinishTask(Build build) {
		super(build);
	}

	@Override
	protected Void reduce(Collection<GridJob> results) {
		// Every result is checked, although map creates only one job.
		for (GridJob job: results)  {
			if (job.getException() != null) 
				throw new RuntimeException("Error executing proof build finish job.", job.getException());
		}
		return null;
	}

	@Override
	protected Map<BuildAwareJob, GridNode> map(String repositoryName) {
		// A null requester covers both anonymous and scheduled builds; LocalChangeCollectTask
		// checks these two cases separately.
		if (getBuild().getRequester() == null) {
			throw new QuickbuildException("Can not run proof build against repository '" + repositoryName + "' "
					+ "since build is requested by anonymous or scheduler.");
		} else {
			Grid buildGrid = Quickbuild.getInstance(Grid.class);
			GridNode userAgent = buildGrid.getUserNode(getBuild().getRequester());
			if (userAgent == null) {
				throw new QuickbuildException("Can not map local change finishing job as agent "
						+ "of user '" + getBuild().getRequester().getName() + "' is not found");
			}
			// The single job is bound to the requester's node so the finish call reaches the same
			// machine that holds the local changes.
			Map<BuildAwareJob, GridNode> map = new HashMap<>();
			map.put(new ProofBuildFinishJob(getId(), getBuild(), repositoryName), userAgent);
			return map;
		}
	}

}
