package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 client type RemoteWorklog (org.swift.common.soap.jira),
 * which is not on Maven Central. Plain bean with the fields of the SOAP type; written from the
 * callers in the JIRA tracker plugin.
 */
public class RemoteWorklog implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String author;

	private String comment;

	private java.util.Calendar created;

	private String id;

	private java.util.Calendar startDate;

	private String timeSpent;

	private long timeSpentInSeconds;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public java.util.Calendar getCreated() {
		return created;
	}

	public void setCreated(java.util.Calendar created) {
		this.created = created;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public java.util.Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(java.util.Calendar startDate) {
		this.startDate = startDate;
	}

	public String getTimeSpent() {
		return timeSpent;
	}

	public void setTimeSpent(String timeSpent) {
		this.timeSpent = timeSpent;
	}

	public long getTimeSpentInSeconds() {
		return timeSpentInSeconds;
	}

	public void setTimeSpentInSeconds(long timeSpentInSeconds) {
		this.timeSpentInSeconds = timeSpentInSeconds;
	}
}
