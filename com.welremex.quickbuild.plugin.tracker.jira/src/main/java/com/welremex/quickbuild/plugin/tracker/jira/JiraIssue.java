/*
 * Adapts a JIRA SOAP RemoteIssue to the generic Issue. The constructor copies key, summary,
 * people, dates and the four id-valued fields, and keeps the RemoteIssue for custom fields and
 * versions. The static factory of then swaps those ids for names, using lookup arrays supplied by
 * the caller. Version lists are exposed to scripts as plain lists of names.
 */
package com.welremex.quickbuild.plugin.tracker.jira;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;

import java.util.ArrayList;
import java.util.List;

import org.swift.common.soap.jira.AbstractNamedRemoteEntity;
import org.swift.common.soap.jira.RemoteCustomFieldValue;
import org.swift.common.soap.jira.RemoteIssue;
import org.swift.common.soap.jira.RemoteIssueType;
import org.swift.common.soap.jira.RemotePriority;
import org.swift.common.soap.jira.RemoteResolution;
import org.swift.common.soap.jira.RemoteStatus;
import org.swift.common.soap.jira.RemoteVersion;

/**
 * An issue read from JIRA. Type, status, priority and resolution hold JIRA's ids as the server
 * returns them until they are replaced by names (see {@link #of}).
 */
@ScriptApi("A JIRA issue")
public class JiraIssue extends Issue {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept for custom field values and versions; of sets names only on this wrapper, so
	 * getRemoteIssue still returns the ids.
	 */
	private final RemoteIssue remoteIssue;

	public JiraIssue(RemoteIssue remoteIssue) {
		this.remoteIssue = remoteIssue;
		setIssueKey(remoteIssue.getKey());
		setSummary(remoteIssue.getSummary());
		setIssueType(remoteIssue.getType());
		setStatus(remoteIssue.getStatus());
		setPriority(remoteIssue.getPriority());
		setResolution(remoteIssue.getResolution());
		setAssignee(remoteIssue.getAssignee());
		setReporter(remoteIssue.getReporter());
		setCreated(remoteIssue.getCreated());
		setUpdated(remoteIssue.getUpdated());
	}

	/**
	 * The issue with the ids of status, priority, resolution and type replaced by their names
	 * where the given lookups know them, as offered to update conditions and templates.
	 */
	public static JiraIssue of(RemoteIssue remoteIssue, RemoteStatus[] statuses, RemotePriority[] priorities,
			RemoteResolution[] resolutions, RemoteIssueType[] types) {
		JiraIssue issue = new JiraIssue(remoteIssue);
		issue.setStatus(nameOf(issue.getStatus(), statuses));
		issue.setPriority(nameOf(issue.getPriority(), priorities));
		issue.setResolution(nameOf(issue.getResolution(), resolutions));
		issue.setIssueType(nameOf(issue.getIssueType(), types));
		return issue;
	}

	private static String nameOf(String id, AbstractNamedRemoteEntity[] list) {
		// An id that JiraClient.getRemoteEntity cannot find in the list is kept as is, so a
		// missing lookup never blanks a field.
		AbstractNamedRemoteEntity entity = JiraClient.getRemoteEntity(id, list);
		return entity == null ? id : entity.getName();
	}

	public RemoteIssue getRemoteIssue() {
		return remoteIssue;
	}

	public RemoteCustomFieldValue[] getCustomValues() {
		RemoteCustomFieldValue[] values = remoteIssue.getCustomFieldValues();
		// Never null: a missing array becomes an empty one, so callers can loop without a check.
		return values == null ? new RemoteCustomFieldValue[0] : values;
	}

	@ScriptApi("Get names of the fix versions of the issue")
	public List<String> getFixVersions() {
		return namesOf(remoteIssue.getFixVersions());
	}

	@ScriptApi("Get names of the affected versions of the issue")
	public List<String> getAffectsVersions() {
		return namesOf(remoteIssue.getAffectsVersions());
	}

	private static List<String> namesOf(RemoteVersion[] versions) {
		List<String> names = new ArrayList<String>();
		// Null versions give an empty list; otherwise the names follow the order of the server's
		// array.
		if (versions != null) {
			for (RemoteVersion each: versions)
				names.add(each.getName());
		}
		return names;
	}
}
