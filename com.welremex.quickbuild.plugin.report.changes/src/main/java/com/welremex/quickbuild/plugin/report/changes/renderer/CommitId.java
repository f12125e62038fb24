/*
 * Serializable value pairing a change id with a repository name. Equality and hashing use both
 * fields, so it can serve as a map or set key for commits.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Identifies a commit by its change id together with the repository it belongs to.
 */
public class CommitId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String repository;

	/**
	 * Leaves both fields null until the setters fill them.
	 */
	public CommitId() {
	}

	public CommitId(String id, String repository) {
		this.id = id;
		this.repository = repository;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	/**
	 * Two ids are equal only when id and repository both match; Objects.equal treats two nulls as
	 * equal. The same change id in two repositories gives two distinct keys.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof CommitId))
			return false;
		CommitId that = (CommitId) other;
		return Objects.equal(id, that.id) && Objects.equal(repository, that.repository);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id, repository);
	}

	@Override
	public String toString() {
		// Prints as repository:id, such as "core:a1b2"; a null part prints as "null".
		return repository + ":" + id;
	}
}
