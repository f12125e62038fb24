/*
 * Turns TeamForge artifact data into the tracker framework's generic Issue. There is one
 * constructor per source form: the client's artifact wrapper, two SOAP artifact records and a SOAP
 * search row. Each copies the same nine fields: assignee, created and updated dates, key, type,
 * priority, reporter, status and summary.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.tracker.Artifact2SoapDO;
import com.collabnet.ce.soap50.webservices.tracker.Artifact2SoapRow;
import com.collabnet.ce.soap50.webservices.tracker.ArtifactSoapDO;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;

public class CTFIssue extends Issue {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves every issue field unset, for callers that fill them in afterwards.
	 */
	public CTFIssue() {
	}
	
	public CTFIssue(CTFArtifact artifact) {
		setAssignee(artifact.getAssignedTo());
		setCreated(artifact.getCreatedDate());
		setIssueKey(artifact.getId());
		// The artifact's folder id is used as the issue type, so issues in the same folder share a
		// type.
		setIssueType(artifact.getFolderId());
		// The priority is stored as text through String.valueOf, so a priority of 2 becomes "2".
		setPriority(String.valueOf(artifact.getPriority()));
		setReporter(artifact.getCreatedBy());
		setStatus(artifact.getStatus());
		setSummary(artifact.getTitle());
		setUpdated(artifact.getLastModifiedDate());
	}

	public CTFIssue(ArtifactSoapDO artifact) {
		setAssignee(artifact.getAssignedTo());
		setCreated(artifact.getCreatedDate());
		setIssueKey(artifact.getId());
		setIssueType(artifact.getFolderId());
		setPriority(String.valueOf(artifact.getPriority()));
		setReporter(artifact.getCreatedBy());
		setStatus(artifact.getStatus());
		setSummary(artifact.getTitle());
		setUpdated(artifact.getLastModifiedDate());
	}
	
	public CTFIssue(Artifact2SoapDO artifact) {
		setAssignee(artifact.getAssignedTo());
		setCreated(artifact.getCreatedDate());
		setIssueKey(artifact.getId());
		setIssueType(artifact.getFolderId());
		setPriority(String.valueOf(artifact.getPriority()));
		setReporter(artifact.getCreatedBy());
		setStatus(artifact.getStatus());
		setSummary(artifact.getTitle());
		setUpdated(artifact.getLastModifiedDate());
	}
	
	public CTFIssue(Artifact2SoapRow artifact) {
		// The search row offers user names and a submitted date, so these stand in for the
		// assignee, created date and reporter that the full records provide.
		setAssignee(artifact.getAssignedToUsername());
		setCreated(artifact.getSubmittedDate());
		setIssueKey(artifact.getId());
		setIssueType(artifact.getFolderId());
		setPriority(String.valueOf(artifact.getPriority()));
		setReporter(artifact.getSubmittedByUsername());
		setStatus(artifact.getStatus());
		setSummary(artifact.getTitle());
		setUpdated(artifact.getLastModifiedDate());		
	}
}
