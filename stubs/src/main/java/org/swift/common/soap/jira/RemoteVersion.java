package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 client type RemoteVersion (org.swift.common.soap.jira),
 * which is not on Maven Central. Plain bean with the fields of the SOAP type; written from the
 * callers in the JIRA tracker plugin.
 */
public class RemoteVersion extends AbstractNamedRemoteEntity implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private boolean archived;

	private java.util.Calendar releaseDate;

	private boolean released;

	private Long sequence;

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public java.util.Calendar getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(java.util.Calendar releaseDate) {
		this.releaseDate = releaseDate;
	}

	public boolean isReleased() {
		return released;
	}

	public void setReleased(boolean released) {
		this.released = released;
	}

	public Long getSequence() {
		return sequence;
	}

	public void setSequence(Long sequence) {
		this.sequence = sequence;
	}
}
