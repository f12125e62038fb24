/*
 * Collects a user's local (uncommitted) changes for one repository by running a single job on that
 * user's own grid node, then folds the job's results back into the build. map runs first. It
 * rejects scheduled builds and builds without a requester, looks up the requester's node, and
 * binds one LocalChangeCollectJob for the step path and repository to it. reduce then reads that
 * job's build copy and copies its reports, repository cache, repository runtimes and variables
 * into this task's build. It returns the directory under the workspace where the local change for
 * that repository is kept.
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
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.util.Pair;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocalChangeCollectTask extends BuildAwareTask<Pair<StepPath, String>, File> {

	public LocalChangeCollectTask(Build build) {
		super(build);
	}

	@Override
	protected File reduce(Collection<GridJob> results) {
		// Only the first result is read, because map puts exactly one job in its map; an empty
		// result collection would make it.next() throw NoSuchElementException.
		Iterator<GridJob> it = results.iterator();
		LocalChangeCollectJob job = (LocalChangeCollectJob) it.next();
		
		if (job.getException() != null) 
			throw new RuntimeException("Error executing local change collect job.", job.getException());

		Build build = getBuild();
		// Holding the build's monitor keeps the four updates together for other code that locks
		// the same build. Reports are replaced as a whole, while the three maps are merged with
		// putAll, so job entries overwrite same-key entries and other existing entries stay.
		synchronized(build) {
			build.setReports(job.getBuild().getReports());
			build.getRepositoryCache().putAll(job.getBuild().getRepositoryCache());
			build.getRepositoryRuntimes().putAll(job.getBuild().getRepositoryRuntimes());
			build.getVariables().putAll(job.getBuild().getVariables());
		}
		
		// For example, repository "trunk" gives <workspaceDir>/local_change/trunk.
		return new File(build.getConfiguration().getWorkspaceDir(), "local_change/" + job.getReposioryName());
	}

	@Override
	protected Map<BuildAwareJob, GridNode> map(Pair<StepPath, String> params) {
		StepPath stepPath = params.getFirst();
		String repositoryName = params.getSecond();
		
		// The scheduled check comes before the requester check, so a scheduled build always gets
		// the scheduled-build message.
		if (getBuild().isScheduled()) {
			throw new QuickbuildException("Proof build is not applicable for scheduled build (repository: " + repositoryName + ").");
		} else {
			User user = getBuild().getRequester();
			if (user == null) {
				throw new QuickbuildException("Proof build is not applicable "
						+ "when build is triggered by anonymous user (repository: " + repositoryName +").");
			}

			Grid buildGrid = Quickbuild.getInstance(Grid.class);

			GridNode userAgent = buildGrid.getUserNode(user);

			if (userAgent == null) {
				throw new QuickbuildException("Local change can not be collected as agent of user '" + user.getName() + "' is not found.");
			} 
			// A one-entry map binds the single job to the requester's node, which is where the
			// local files are read.
			Map<BuildAwareJob, GridNode> map = new HashMap<>();
			map.put(new LocalChangeCollectJob(getId(), getBuild(), stepPath, repositoryName), userAgent);
			return map;
		}
	}
	
}
