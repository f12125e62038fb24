/*
 * Holds one build as a QuickBuild server reports it, together with the server it came from, and
 * renders it as an HTML link into that server. Callers fill it through setters. The id alone is
 * its identity: equals, hashCode and compareTo all look only at id, so fragments with equal ids
 * match even when their servers differ. Derived views such as the status abbreviation, formatted
 * duration and end date are computed on each call from the stored fields.
 */
package com.welremex.quickbuild.addons.jira.model;

import com.welremex.quickbuild.addons.jira.service.QuickBuild;
import com.welremex.quickbuild.addons.jira.utils.Utils;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class BuildFragment implements Serializable, Comparable<BuildFragment> {
	private static final long serialVersionUID = 1L;
	private final QuickBuild server;// Reference to QuickBuild
	private Long id;
	private String configurationPath;
	private String version;
	private String status;
	private Date beginDate;
	private Long duration;
	private boolean scheduled;
	private String requester;
	/**
	 * When true, formatAsLink returns an N/A placeholder instead of a link, and
	 * IssueChange.getValidBuild passes over this build.
	 */
	private boolean deleted; // indicating if this build belongs to changeset is
								// deleted or not
	
	public final static String[] ATTRIBUTES = new String[] { 
		"id", "version", 
		"status", "beginDate", "duration", 
		"scheduled" };
	
	/**
	 * Number of leading characters getStatusAbbr keeps, so "SUCCESSFUL" becomes "SUCC" while "OK"
	 * is returned unchanged.
	 */
	static final int ABBR_LENGTH = 4;// abbreviation for status

	public BuildFragment(QuickBuild server) {
		this.server = server;
	}

	public QuickBuild getServer() {
		return server;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusAbbr() {
		// Null and empty status both give an empty string.
		if (StringUtils.isEmpty(getStatus()))
			return "";

		String statusValue = getStatus();
		if (statusValue.length() <= ABBR_LENGTH)
			return statusValue;

		return statusValue.substring(0, ABBR_LENGTH);
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	
	public Long getDuration() {
		return duration;
	}
	
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	
	public String getFormattedDuration() {
		// Null duration gives an empty string rather than reaching Utils.formatDuration.
		return duration == null ? "" : Utils.formatDuration(duration);
	}
	
	public Date getEndDate() {
		if (getDuration() == null)
			return null;
		// Duration is added to the begin time in milliseconds, so a begin time of 1000 ms with
		// duration 500 gives an end of 1500 ms; a null duration returns null.
		return new Date(getBeginDate().getTime() + getDuration());
	}

	public String getRequester() {
		return requester;
	}

	public void setRequester(String triggeredBy) {
		this.requester = triggeredBy;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public void setScheduled(boolean isScheduled) {
		this.scheduled = isScheduled;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	public String formatAsLink() {
		if (isDeleted()) {
			return "<em title=\"Build is deleted or not found.\">N/A</em>";
		}

		// A null status goes through defaultString and gives the bare class "status-". The id is
		// appended unescaped because it is a Long.
		StringBuffer sb = new StringBuffer();
		// Status, host and version are HTML-escaped. The lower-cased status also becomes a CSS
		// class suffix, such as "status-successful".
		sb.append("<a target=\"_blank\" class=\"qbbuild-link status-")
				.append(StringEscapeUtils.escapeHtml(StringUtils.defaultString(getStatus()).toLowerCase())).append("\" href=\"")
				.append(StringEscapeUtils.escapeHtml(Utils.normalizeUrl(server.getHost())))
				.append("/build/").append(getId()).append("\">")
				.append(StringEscapeUtils.escapeHtml(getVersion())).append("</a>");
		return sb.toString();
	}

	@Override
	public int compareTo(BuildFragment other) {
		// A null argument counts as smaller, so this fragment sorts after it.
		if (other == null)
			return 1;

		return this.id.compareTo(other.id);
	}

	@Override
	public boolean equals(Object other) {
		// Equality uses the id only; server, version and status are ignored.
		if (other != null && other instanceof BuildFragment) {
			BuildFragment rhs = (BuildFragment) other;
			return this.getId().equals(rhs.getId());
		} else
			return false;
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the id; a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Id: ").append(this.id)
		.append(", Path: ").append(configurationPath)
		.append(", Version: ").append(version)
		.append(", Status: ").append(status);
		return sb.toString();
	}
}
