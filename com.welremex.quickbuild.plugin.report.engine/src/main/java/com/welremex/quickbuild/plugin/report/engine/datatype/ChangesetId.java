/*
 * Pairs a change identifier with its repository and compares and hashes on both fields together,
 * so it can serve as a map key or set member.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import java.io.Serializable;

import org.apache.wicket.util.lang.Objects;

public class ChangesetId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String changeId;
	
	private String repository;

	public ChangesetId() {
	}
	
	public ChangesetId(String changeId, String repository) {
		this.changeId = changeId;
		this.repository = repository;
	}
	
	public String getChangeId() {
		return changeId;
	}

	public void setChangeId(String changeId) {
		this.changeId = changeId;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	@Override
	public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || !(other instanceof ChangesetId)) {
            return false;
        }
        ChangesetId rhs = (ChangesetId) other;
        // Either field may be null, and two nulls count as equal here, so two empty ids are equal.
        return Objects.equal(this.changeId, rhs.changeId)
                && Objects.equal(this.repository, rhs.repository);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(changeId, repository);
	}
	
	@Override
	public String toString() {
		// String concatenation prints a null field as "null": id "42" in repository "main" gives
		// "42:main".
		return changeId + ":" + repository;
	}
}
