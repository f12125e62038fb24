/*
 * Turns GitHub pull requests into ShortBranch entries named after each request's
 * refs/pull/<number>/head and /merge refs. Subclasses only choose which requests to fetch, through
 * listPullRequests, usually with the service from getPullRequestService. The configured branch
 * type then decides whether each request yields the head branch, the merge branch, or both, with
 * head first.
 */
package com.welremex.quickbuild.plugin.scm.github.pullrequest;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.scm.github.GitHubRepository;
import com.welremex.quickbuild.repositorysupport.ShortBranch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.service.PullRequestService;

public abstract class AbstractPullRequestsProvider implements IPullRequestsProvider {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to HEAD, so a provider that is never configured reports only head branches.
	 */
	private PullRequestBranchType pullRequestBranchType = PullRequestBranchType.HEAD;
	
	protected abstract List<PullRequest> listPullRequests(GitHubRepository repo);

	@Override
	public Collection<ShortBranch> getPullRequests(GitHubRepository repo) {
		List<PullRequest> requests = listPullRequests(repo);
		Collection<ShortBranch> collection = new ArrayList<>();
		for (PullRequest each: requests) {
			ShortBranch headBranch = new ShortBranch();
			// For pull request 42 the names become refs/pull/42/head and refs/pull/42/merge; both
			// branches are built for every request, even when only one is added.
			String path = "refs/pull/" + each.getNumber() + "/";
			headBranch.setName(path + "head");
			headBranch.setRevision(each.getHead().getSha());
			
			ShortBranch mergeBranch = new ShortBranch();
			mergeBranch.setName(path + "merge");
			// The merge result changes only when the head or the base commit changes.
			mergeBranch.setRevision(each.getHead().getSha() + ":" + each.getBase().getSha());
			
			switch (getPullRequestBranchType()) {
			case HEAD:
				collection.add(headBranch);
				break;
			case MERGE:
				collection.add(mergeBranch);
				break;
			case BOTH:
				collection.add(headBranch);
				collection.add(mergeBranch);
				break;
			}
		}
		
		return collection;
	}

	protected PullRequestService getPullRequestService(GitHubRepository repo) {
		return new PullRequestService(repo.newGitHubClient());
	}

	@Editable(name="Build Branch", order=100)
	@NotNull
	@Override
	public PullRequestBranchType getPullRequestBranchType() {
		return pullRequestBranchType;
	}

	public void setPullRequestBranchType(PullRequestBranchType pullRequestbranchType) {
		this.pullRequestBranchType = pullRequestbranchType;
	}
	
}
