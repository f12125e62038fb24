/*
 * Fetches only the pull requests whose numbers appear in the comma-separated pullIds text, one
 * GitHub request per number, and hands them in listed order to the branch building of
 * AbstractPullRequestsProvider.
 */
package com.welremex.quickbuild.plugin.scm.github.pullrequest;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.scm.github.GitHubRepository;

import java.io.IOException;
import java.util.List;

import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.service.PullRequestService;

@Editable(name="Specified Pull Requests", order=999)
@ScriptApi
public class SpecifiedPullRequestsProvider extends AbstractPullRequestsProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw comma-separated pull request numbers as entered; parsed again on each listPullRequests
	 * call.
	 */
	private String pullIds;

	@Editable(name="Pull Request Ids", order=200, description="Sepcify the pull request ids you want to build, comma to separate each. "
			+ "For example, <code>12, 13, 18</code>")
	@Scriptable
	@ScriptApi
	public String getPullIds() {
		return pullIds;
	}

	public void setPullIds(String pullIds) {
		this.pullIds = pullIds;
	}

	@Override
	protected List<PullRequest> listPullRequests(GitHubRepository repo) {
		String ids = getPullIds();
		// Trimming lets "12, 13, 18" split into 12, 13 and 18; empty entries are kept, so a
		// trailing comma makes Integer.valueOf fail.
		Iterable<String> idList = Splitter.on(",").trimResults().split(ids);
		PullRequestService service = getPullRequestService(repo);
		List<PullRequest> requests = Lists.newArrayList();
		for (String each: idList)
			try {
				requests.add(service.getPullRequest(repo, Integer.valueOf(each)));
			} catch (NumberFormatException e) {
				// Any bad number or failed fetch stops the whole list, so no partial result is
				// returned.
				throw Throwables.propagate(e);
			} catch (IOException e) {
				throw Throwables.propagate(e);
			}

		return requests;
	}

}
