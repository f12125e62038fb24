package com.welremex.quickbuild.plugin.scm.github;

import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.plugin.scm.github.rest.GitHubIssueRestResource;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.repositorysupport.Repository;

/**
 * Registers the GitHub repository type, and GitHub issues as a tracker with its category,
 * setting and REST resource.
 */
public class GitHubPlugin extends AbstractTrackerPlugin {

	@Override
	public IssueTracker createTracker() {
		return new GitHubTracker();
	}

	@Override
	protected IssueCategory createCategory() {
		return new GitHubCategory();
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		return GitHubSetting.class;
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class[]{GitHubIssueRestResource.class};
	}

	@Override
	protected Object[] getExtraExtensions() {
		return new Object[] {
				new RepositoryProvider() {

					@Override
					public Class<? extends Repository<?>> getRepositoryClass() {
						return GitHubRepository.class;
					}
					
				}
		};
	}

}
