/*
 * Plain serializable holder of five commit and modification counts with getters and setters.
 */
package com.welremex.quickbuild.plugin.report.changes.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Commit and modification counts of a build or a range of builds, as returned by the changes REST
 * resource.
 */
@XStreamAlias("stats")
public class ChangeStats implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every count is an int that starts at 0, so a count never set reads 0.
	 */
	private int commits;

	private int modifications;

	private int added;

	private int modified;

	private int deleted;

	public int getCommits() {
		return commits;
	}

	public void setCommits(int commits) {
		this.commits = commits;
	}

	public int getModifications() {
		return modifications;
	}

	public void setModifications(int modifications) {
		this.modifications = modifications;
	}

	public int getAdded() {
		return added;
	}

	public void setAdded(int added) {
		this.added = added;
	}

	public int getModified() {
		return modified;
	}

	public void setModified(int modified) {
		this.modified = modified;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
}
