/*
 * Sends one LocalChangeCollectJob to the grid node of the build's requester and returns the
 * workspace directory where that job delivers the change. map refuses scheduled builds, builds
 * with no requester, and requesters with no agent node, throwing QuickbuildException in each case.
 * reduce copies build state gathered by the job back into this task's build before returning the
 * directory.
 */
package com.welremex.quickbuild.plugin.basis.checkout;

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
import java.util.Map;

public class LocalChangeCollectTask extends BuildAwareTask<Pair<StepPath, String>, File>  {

	public LocalChangeCollectTask(Build build) {
		super(build);
	}

	@Override
	protected File reduce(Collection<GridJob> results) {
		// map creates exactly one job, so only the first result is read.
		LocalChangeCollectJob job = (LocalChangeCollectJob) results.iterator().next();
		
		Build build = getBuild();
		
		// Reports are replaced, while repository cache, repository runtimes and variables are
		// merged with putAll. Entries from the job overwrite any with the same key. Locking on the
		// build keeps these merges from interleaving with other code synchronized on it.
		synchronized(build) {
			// copy state collected by the job back to this build
			build.setReports(job.getBuild().getReports());
			build.getRepositoryCache().putAll(job.getBuild().getRepositoryCache());
			build.getRepositoryRuntimes().putAll(job.getBuild().getRepositoryRuntimes());
			build.getVariables().putAll(job.getBuild().getVariables());
		}
		// Mirrors the path the job builds: workspace/local_change/<repository name>.
		return new File(build.getConfiguration().getWorkspaceDir(), "local_change/" + job.getReposioryName());
	}

	@Override
	protected Map<BuildAwareJob, GridNode> map(Pair<StepPath, String> param) {
		StepPath stepPath = param.getFirst();
		String repositoryName = param.getSecond();
		
		// A proof build needs a user's agent to collect from, so scheduled builds and builds with
		// no requester are rejected first.
		if (getBuild().isScheduled())
			throw new QuickbuildException("Proof build is not applicable for scheduled build (repository: " + repositoryName + ").");
		User user = getBuild().getRequester();
		if (user == null)
			throw new QuickbuildException("Proof build is not applicable when build is triggered by"
					+ " anonymous user (repository: " + repositoryName + ").");
		
		Grid buildGrid = (Grid) Quickbuild.getInstance(Grid.class);
		GridNode userAgent = buildGrid.getUserNode(user);
		if (userAgent == null)
			throw new QuickbuildException("Local change can not be collected as agent of user '" + user.getName() + "' is not found.");
		
		Map<BuildAwareJob, GridNode> map = new HashMap<>();
		map.put(new LocalChangeCollectJob(getId(), getBuild(), stepPath, repositoryName), userAgent);
		return map;
	}

}
