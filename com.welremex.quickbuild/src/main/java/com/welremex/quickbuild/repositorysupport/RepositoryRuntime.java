/*
 * Holds a repository's runtime state for one build: revision, revision info, custom data, whether
 * it was checked out, and two change-recording flags. The revision is kept as a VersionedDocument
 * built by setRevision, and getRevision rebuilds a Revision from it on each call.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.migration.MigrationListener;
import com.welremex.quickbuild.migration.VersionedDocument;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ScriptApi("This class stores runtime information of a repository.")
public class RepositoryRuntime implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(RepositoryRuntime.class);
	
	private VersionedDocument revisionDOM;
	
	private RevisionInfo revisionInfo;
	
	private Object customData;
	
	private boolean checkout;

	/**
	 * The two recording flags are Boolean objects, so they stay null until set.
	 */
	private Boolean changesRecorded;
	
	private Boolean recordChanges;
	
	@ScriptApi("Get revision of the repository used in the build. Null if unknown.")
	public Revision getRevision() {
		// Each call builds a new Revision object, using a migration listener that does nothing. A
		// conversion failure is logged and returned as null, the same result as when no revision
		// was set.
		VersionedDocument dom = revisionDOM;
		if (dom != null) {
			try {
				return (Revision) dom.toBean(new MigrationListener() {
					
					@Override
					public void afterMigration(Object bean) {
					}
					
				});
			} catch (Exception e) {
				logger.error("Error constructing revision from DOM.", e);
				return null;
			}
		} else {
			return null;
		}
	}
	
	public void setRevision(Revision revision) {
		// Passing null clears the stored document, so getRevision returns null afterwards.
		if (revision != null)
			this.revisionDOM = VersionedDocument.fromBean(revision);
		else
			this.revisionDOM = null;
	}
	
	@ScriptApi("Whether or not this repository is used to checkout code in the build.")
	public boolean isCheckout() {
		return checkout;
	}

	public void setCheckout(boolean checkout) {
		this.checkout = checkout;
	}

	public Object getCustomData() {
		return customData;
	}

	public void setCustomData(Object customData) {
		this.customData = customData;
	}
	
	public RevisionInfo getRevisionInfo() {
		return revisionInfo;
	}

	public void setRevisionInfo(RevisionInfo revisionInfo) {
		this.revisionInfo = revisionInfo;
	}

	public Boolean getChangesRecorded() {
		return changesRecorded;
	}

	public void setChangesRecorded(Boolean changesRecorded) {
		this.changesRecorded = changesRecorded;
	}

	public Boolean getRecordChanges() {
		return recordChanges;
	}

	public void setRecordChanges(Boolean recordChanges) {
		this.recordChanges = recordChanges;
	}

	@Override
	public RepositoryRuntime clone() {
		// Only checkout, the revision document and the revision info are copied, and the last two
		// are shared references. customData, changesRecorded and recordChanges stay null in the
		// clone.
		RepositoryRuntime clone = new RepositoryRuntime();
		clone.checkout = checkout;
		clone.revisionDOM = revisionDOM;
		clone.revisionInfo = revisionInfo;
		return clone;
	}
}
