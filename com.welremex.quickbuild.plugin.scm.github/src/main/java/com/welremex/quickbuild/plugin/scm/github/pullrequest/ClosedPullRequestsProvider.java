/*
 * Supplies the repository's closed pull requests, fetched with the state filter "closed", to the
 * branch building of AbstractPullRequestsProvider.
 */
package com.welremex.quickbuild.plugin.scm.github.pullrequest;

import com.google.common.base.Throwables;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.plugin.scm.github.GitHubRepository;

import java.io.IOException;
import java.util.List;

import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.service.PullRequestService;

@Editable(name="All Closed Pull Requests", order=200)
@ScriptApi
public class ClosedPullRequestsProvider extends AbstractPullRequestsProvider {

	private static final long serialVersionUID = 1L;

	@Override
	protected List<PullRequest> listPullRequests(GitHubRepository repo) {
		PullRequestService service = getPullRequestService(repo);
		try {
			return service.getPullRequests(repo, "closed");
		} catch (IOException e) {
			// Rethrown unchecked via Throwables.propagate because listPullRequests declares no
			// checked exceptions, so a failed fetch aborts getPullRequests rather than giving an
			// empty list.
			throw Throwables.propagate(e);
		}
	}

}
