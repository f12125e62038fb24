/*
 * Gives read-only access to an artifact record returned by the server. Every getter reads the
 * wrapped record, so the values stay as they were when it was read. The id comes from the record,
 * and the session comes from the parent object.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.tracker.ArtifactSoapDO;

import java.util.Date;

/**
 * An artifact (tracker item) as read from the server.
 */
public class CTFArtifact extends CTFObject implements ObjectWithTitle {

	private static final long serialVersionUID = 1L;

	private final ArtifactSoapDO data;

	CTFArtifact(CTFObject parent, ArtifactSoapDO data) {
		// Passing the parent lets the artifact share the parent's session for any later calls.
		super(parent, data.getId());
		this.data = data;
	}

	@Override
	public String getTitle() {
		return data.getTitle();
	}

	public String getAssignedTo() {
		return data.getAssignedTo();
	}

	public Date getCreatedDate() {
		return data.getCreatedDate();
	}

	public String getCreatedBy() {
		return data.getCreatedBy();
	}

	/**
	 * Id of the tracker holding the artifact.
	 */
	public String getFolderId() {
		return data.getFolderId();
	}

	/**
	 * The priority is a number, not a name.
	 */
	public int getPriority() {
		return data.getPriority();
	}

	public String getStatus() {
		return data.getStatus();
	}

	public Date getLastModifiedDate() {
		return data.getLastModifiedDate();
	}
}
