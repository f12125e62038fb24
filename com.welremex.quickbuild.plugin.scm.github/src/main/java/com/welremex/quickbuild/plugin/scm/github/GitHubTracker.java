package com.welremex.quickbuild.plugin.scm.github;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.RequestException;
import org.eclipse.egit.github.core.service.IssueService;

/**
 * Issues (and pull requests, which GitHub numbers as issues) of the configured GitHub repository.
 */
public class GitHubTracker extends AbstractIssueTracker {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<? extends AbstractTrackerPlugin> getTrackerPluginClass() {
		return GitHubPlugin.class;
	}

	@Override
	public String getIssueUrlPattern() {
		GitHubSetting setting = GitHubSetting.get(Context.getConfiguration());
		return StringHelper.normalizeUrl(setting.getHost()) + "/" + setting.getRepository() + "/issues/$KEY";
	}

	@Override
	public String extractIssueKey(String matched) {
		// "#12" gives the key "12".
		Long id = TrackerHelper.extractLong(matched);
		if (id == null)
			return null;
		return id.toString();
	}

	/**
	 * Issues the server does not know (404) are left out of the result.
	 */
	@Override
	public Map<String, Issue> fetchIssues(Collection<String> issueKeys) {
		Map<String, Issue> issues = new LinkedHashMap<String, Issue>();
		if (issueKeys == null || issueKeys.isEmpty())
			return issues;
		GitHubSetting setting = GitHubSetting.get(Context.getConfiguration());
		GitHubClient client = GitHubRepository.newGitHubClient(setting.getHost());
		client.setCredentials(setting.getUser(), setting.getPassword());
		IssueService service = new IssueService(client);
		for (String each: issueKeys) {
			String key = extractIssueKey(each);
			if (key == null)
				continue;
			org.eclipse.egit.github.core.Issue gitHubIssue;
			try {
				gitHubIssue = service.getIssue(setting, Integer.parseInt(key));
			} catch (RequestException e) {
				if (e.getStatus() == 404)
					continue;
				throw new TrackerException("Error fetching GitHub issue " + key, e);
			} catch (IOException e) {
				throw new TrackerException("Error fetching GitHub issue " + key, e);
			}
			Issue issue = new Issue();
			issue.setIssueKey(each);
			if (gitHubIssue.getPullRequest() != null && gitHubIssue.getPullRequest().getHtmlUrl() != null)
				issue.setIssueType("Pull Request");
			else
				issue.setIssueType("Issue");
			issue.setSummary(gitHubIssue.getTitle());
			issue.setStatus(gitHubIssue.getState());
			if (gitHubIssue.getCreatedAt() != null)
				issue.setCreated(gitHubIssue.getCreatedAt());
			if (gitHubIssue.getUpdatedAt() != null)
				issue.setUpdated(gitHubIssue.getUpdatedAt());
			if (gitHubIssue.getAssignee() != null)
				issue.setAssignee(gitHubIssue.getAssignee().getLogin());
			if (gitHubIssue.getUser() != null)
				issue.setReporter(gitHubIssue.getUser().getLogin());
			issues.put(each, issue);
		}
		return issues;
	}

}
