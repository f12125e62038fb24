package com.welremex.quickbuild.plugin.scm.github;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.scm.git.GitRepository;
import com.welremex.quickbuild.plugin.scm.github.pullrequest.IPullRequestsProvider;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.repositorysupport.ShortBranch;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.egit.github.core.CommitStatus;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CommitService;
import org.eclipse.egit.github.core.service.IssueService;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * A Git repository hosted on GitHub (or a GitHub Enterprise server). Besides the plain git
 * settings it knows the GitHub repository id ("owner/name") and API access, so it can build the
 * repository's pull requests (refs/pull/&lt;number&gt;/head|merge) and report each build back to
 * the pull request as a commit status and a comment.
 */
@Editable(name="GitHub", description="Configure a GitHub repository here. Git commands run as for a Git "
		+ "repository; the GitHub API is used to find pull requests to build and to report build status back.")
@ScriptApi
public class GitHubRepository extends GitRepository implements IRepositoryIdProvider {

	private static final long serialVersionUID = 1L;

	private static final Pattern PULL_REF = Pattern.compile("refs/pull/(\\d+)/(head|merge)");

	private String apiUrl;

	private String repositoryId;

	private String accessToken;

	private IPullRequestsProvider pullRequestsProvider;

	@Editable(order=900, name="Repository", description="Specify the GitHub repository as <i>owner/name</i>, "
			+ "for example <i>octo/hello</i>.")
	@NotEmpty
	@ScriptApi("Get the GitHub repository in form of owner/name.")
	@Scriptable
	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	@Editable(order=950, name="API URL", description="Optionally specify URL of the GitHub API. Leave empty for "
			+ "github.com; for a GitHub Enterprise server specify its URL, for example <i>https://github.example.com</i>.")
	@ScriptApi("Get URL of the GitHub API. Null for github.com.")
	@Scriptable
	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	@Editable(order=1350, name="Access Token", description="Optionally specify an OAuth access token to call "
			+ "the GitHub API. If empty, the above user name and password are used.")
	@Password
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Editable(order=1750, name="Build Pull Requests", description="Optionally specify pull requests to build. "
			+ "If specified, each pull request branch is built upon update, and the above branch is ignored.")
	@ScriptApi("Get the pull requests provider. Null if pull requests are not built.")
	public IPullRequestsProvider getPullRequestsProvider() {
		return pullRequestsProvider;
	}

	public void setPullRequestsProvider(IPullRequestsProvider pullRequestsProvider) {
		this.pullRequestsProvider = pullRequestsProvider;
	}

	@Override
	public String generateId() {
		return getRepositoryId();
	}

	public GitHubClient newGitHubClient() {
		GitHubClient client = newGitHubClient(getApiUrl());
		if (StringUtils.isNotBlank(getAccessToken()))
			client.setOAuth2Token(getAccessToken());
		else if (StringUtils.isNotBlank(getUserName()))
			client.setCredentials(getUserName(), getPassword());
		return client;
	}

	/**
	 * A client for the API of the GitHub server at the url: github.com (also for an empty url) is
	 * served by api.github.com, other servers keep their scheme and port.
	 */
	static GitHubClient newGitHubClient(String url) {
		if (StringUtils.isBlank(url))
			return new GitHubClient();
		try {
			URL parsed = new URL(url.trim());
			String host = parsed.getHost();
			if (host.equals("github.com") || host.equals("gist.github.com"))
				host = "api.github.com";
			return new GitHubClient(host, parsed.getPort(), parsed.getProtocol());
		} catch (MalformedURLException e) {
			throw new QuickbuildException("Malformed GitHub url: " + url, e);
		}
	}

	/**
	 * With a pull requests provider, the branches to build are the pull request refs; otherwise
	 * branches are found as for a Git repository.
	 */
	@Override
	public Collection<ShortBranch> getShortBranches() {
		if (getPullRequestsProvider() != null)
			return getPullRequestsProvider().getPullRequests(this);
		else
			return super.getShortBranches();
	}

	/**
	 * A pull request build fetches the pull request ref it was requested for.
	 */
	@Override
	public String getActualBranch() {
		if (getPullRequestsProvider() != null) {
			ShortBranch shortBranch = getBuild().getRequest().getShortBranch();
			if (shortBranch != null)
				return shortBranch.getName();
			else
				throw new QuickbuildException("Unable to determine pull request to build against.");
		} else {
			return super.getActualBranch();
		}
	}

	/**
	 * Reports result of a pull request build: a commit status on the built commit and a comment on
	 * the pull request.
	 */
	@Override
	public void buildFinished() {
		super.buildFinished();
		Build build = getBuild();
		if (getPullRequestsProvider() == null || build.getShortBranch() == null)
			return;
		Matcher matcher = PULL_REF.matcher(build.getShortBranch());
		if (!matcher.matches())
			return;
		int pullNumber = Integer.parseInt(matcher.group(1));
		Revision revision = getRuntime().getRevision();
		if (revision == null)
			return;
		String sha = revision.toString();

		String state;
		if (build.isSuccessful())
			state = CommitStatus.STATE_SUCCESS;
		else if (build.getStatus() == Build.Status.FAILED || build.getStatus() == Build.Status.TIMEOUT)
			state = CommitStatus.STATE_FAILURE;
		else
			state = CommitStatus.STATE_ERROR;
		String description = "Build " + build.getVersion() + " " + build.getStatus().name().toLowerCase();

		GitHubClient client = newGitHubClient();
		try {
			CommitStatus status = new CommitStatus();
			status.setState(state);
			status.setTargetUrl(build.getUrl());
			status.setDescription(description);
			new CommitService(client).createStatus(this, sha, status);
			new IssueService(client).createComment(this, pullNumber, 
					description + " on commit " + sha + ": " + build.getUrl());
			Context.getLogger().info("Reported status '{}' of commit {} to pull request {} of {}.", 
					state, sha, pullNumber, getRepositoryId());
		} catch (IOException e) {
			Context.getLogger().error("Error reporting build status to pull request " + pullNumber 
					+ " of " + getRepositoryId(), e);
		}
	}

}
