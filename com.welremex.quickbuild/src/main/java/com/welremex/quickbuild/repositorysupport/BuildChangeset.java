/*
 * Pairs a Changeset with the name of the repository it was read from, so changesets from different
 * repositories can sit in one list and still be told apart. Every getter except getRepositoryName
 * and getChangeset forwards to the wrapped changeset. compareTo orders by that changeset alone, so
 * the repository name plays no part in sorting.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A changeset of a build together with name of the repository it comes from.
 */
@ScriptApi
public class BuildChangeset implements Serializable, Comparable<BuildChangeset> {

	private static final long serialVersionUID = 1L;

	private final String repositoryName;
	
	private final Changeset changeset;
	
	/**
	 * Neither argument is checked; a null changeset makes every forwarding getter and compareTo
	 * throw NullPointerException.
	 */
	public BuildChangeset(String repositoryName, Changeset changeset) {
		this.repositoryName = repositoryName;
		this.changeset = changeset;
	}

	@ScriptApi("Get name of the repository this changeset comes from.")
	public String getRepositoryName() {
		return repositoryName;
	}

	@ScriptApi("Get the underlying changeset.")
	public Changeset getChangeset() {
		return changeset;
	}
	
	@ScriptApi("Get identifier of this changeset.")
	public String getId() {
		return changeset.getId();
	}
	
	@ScriptApi("Get user committing this changeset. Null if unknown.")
	public String getUser() {
		return changeset.getUser();
	}
	
	@ScriptApi("Get date of this changeset. Null if unknown.")
	public Date getDate() {
		return changeset.getDate();
	}
	
	@ScriptApi("Get comment of this changeset. Null if no comment.")
	public String getComment() {
		return changeset.getComment();
	}
	
	@ScriptApi("Get list of modifications of this changeset. Will not be null.")
	public List<Modification> getModifications() {
		return changeset.getModifications();
	}
	
	@ScriptApi("Get tasks closed by this changeset. Will not be null.")
	public Set<String> getClosedTasks() {
		return changeset.getClosedTasks();
	}

	/**
	 * Instances whose changesets have equal dates compare as 0 even when their repositories
	 * differ.
	 */
	@Override
	public int compareTo(BuildChangeset other) {
		return changeset.compareTo(other.changeset);
	}
	
}
