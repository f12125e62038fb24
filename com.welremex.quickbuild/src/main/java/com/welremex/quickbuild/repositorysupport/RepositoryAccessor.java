/*
 * Script entry point to repositories in the current Context: get looks one up by name, and getAll
 * returns every accessed repository. Both rely on Context.get() returning the current context.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ScriptApi;

import java.util.Collection;

@ScriptApi
public class RepositoryAccessor {
	
	@ScriptApi("Get repository object of specified name in current configuration hierarchy. Null "
			+ "will be returned if not found.")
	public Repository<?> get(String repositoryName) {
		return Context.get().getRepository(repositoryName);
	}
	
	@ScriptApi("Get all accessed repositories.")
	public Collection<Repository<?>> getAll() {
		return Context.get().getRepositories();
	}
}
