package com.welremex.quickbuild.addons.jira.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A commit of a repository that a build of the server contains, as the server's REST reports it.
 * The changeset id is the revision in the repository; the order is by commit date, then id.
 */
public class Changeset implements Serializable, Comparable<Changeset> {

	private static final long serialVersionUID = 1L;

	private String id;

	private String repositoryName;

	private String repositoryType;

	private Long buildId;

	private String comment;

	private String user;

	private Date date;

	private List<Modification> modifications = new ArrayList<Modification>();

	/**
	 * The revision of the commit.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The revision of the commit; the same as {@link #getId()}.
	 */
	public String getChangesetId() {
		return id;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(String repositoryType) {
		this.repositoryType = repositoryType;
	}

	public Long getBuildId() {
		return buildId;
	}

	public void setBuildId(Long buildId) {
		this.buildId = buildId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<Modification> getModifications() {
		return modifications;
	}

	public void setModifications(List<Modification> modifications) {
		this.modifications = modifications;
	}

	/**
	 * Earlier commits first; changesets without date go last.
	 */
	public int compareTo(Changeset other) {
		if (date != null && other.date != null && !date.equals(other.date))
			return date.compareTo(other.date);
		if (date == null && other.date != null)
			return 1;
		if (date != null && other.date == null)
			return -1;
		String id1 = id == null ? "" : id;
		String id2 = other.id == null ? "" : other.id;
		return id1.compareTo(id2);
	}
}
