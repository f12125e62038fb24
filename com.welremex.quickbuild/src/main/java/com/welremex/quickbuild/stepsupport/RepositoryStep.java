package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Step working on a repository. Subclasses override {@link #getRepositoryName()} to 
 * annotate it for editing.
 */
public abstract class RepositoryStep extends Step {

	private static final long serialVersionUID = 1L;

	private String repositoryName;
	
	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}
	
	/**
	 * Get repository of this step from the build (or the configuration being edited) 
	 * of current context.
	 */
	@ScriptApi("Get repository object used by this step.")
	public Repository<?> getRepository() {
		Build build = Context.get();
		if (build == null)
			throw new QuickbuildException("Can not get repository '" + getRepositoryName() + "' without build context.");
		Repository<?> repository = build.getRepository(getRepositoryName());
		if (repository == null)
			throw new QuickbuildException("Can not find repository '" + getRepositoryName() + "'.");
		return repository;
	}

	protected static List<String> getAvailableRepositoryNames() {
		return new ArrayList<>(Context.getConfiguration().findRepositoryNames());
	}
	
}
