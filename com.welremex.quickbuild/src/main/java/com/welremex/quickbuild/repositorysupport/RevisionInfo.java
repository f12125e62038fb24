/*
 * Plain serializable holder for a revision's committer and comment; both start null, and the
 * setters accept any value, null included.
 */
package com.welremex.quickbuild.repositorysupport;

import java.io.Serializable;

/**
 * Committer and comment of a repository revision.
 */
public class RevisionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String committer;
	
	private String comment;

	public String getCommitter() {
		return committer;
	}

	public void setCommitter(String committer) {
		this.committer = committer;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
}
