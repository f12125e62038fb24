/*
 * Extends Changeset with a repository name, a repository type, an extra text field and a build id,
 * and serializes under the XStream element name "changeset". Instances are built from a repository
 * name alone, copied from another instance, or filled from a report DataRow through buildFromRow.
 * The repository name is fixed at construction, while the other added fields can change later
 * through setters.
 */
package com.welremex.quickbuild.plugin.report.changes.rest;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

@XStreamAlias("changeset")
public class RawChangeset extends Changeset {

	private static final long serialVersionUID = 1L;

	private final String repositoryName;

	private String repositoryType;
	
	private String additional;
	
	private Long buildId;
	
	public RawChangeset(String repository) {
		this.repositoryName = repository;
	}

	/**
	 * The modification list and closed-task set are copied into new collections, so adding or
	 * removing entries on the copy leaves the source's collections unchanged; the elements
	 * themselves stay shared.
	 */
	public RawChangeset(RawChangeset other) {
		this(other.repositoryName);
		this.repositoryType = other.repositoryType;
		this.additional = other.additional;
		this.buildId = other.buildId;
		setComment(other.getComment());
		setDate(other.getDate());
		setUser(other.getUser());
		setId(other.getId());
		setModifications(new ArrayList<>(other.getModifications()));
		setClosedTasks(new HashSet<>(other.getClosedTasks()));
	}

	/**
	 * The repository type is not read from the row, so it stays null until setRepositoryType is
	 * called.
	 */
	public RawChangeset(String repository, DataRow row) {
		this.repositoryName = repository;
		buildFromRow(row);
	}
	
	protected void buildFromRow(DataRow row) {
		setId(row.getValueAsString("changeId"));
    	setComment(row.getValueAsString("comment"));
    	setAdditional(row.getValueAsString("additional"));
		// A null commitDate leaves the date unset, and a value that is not a Calendar fails the
		// cast.
		Calendar cal = (Calendar) row.getValue("commitDate");
		if (cal != null)
			setDate(cal.getTime());
		setUser(row.getValueAsString("committer"));
		setBuildId(row.getLong("buildId"));
	}

	public String getRepositoryName() {
		return repositoryName;
	}
	
	public String getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(String repositoryType) {
		this.repositoryType = repositoryType;
	}

	public String getAdditional() {
		return additional;
	}

	public void setAdditional(String additional) {
		this.additional = additional;
	}

	public Long getBuildId() {
		return buildId;
	}

	public void setBuildId(Long buildId) {
		this.buildId = buildId;
	}

}
