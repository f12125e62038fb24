/*
 * Holds two independent switches for syncing child configurations. One controls whether children
 * present only in the source are added to the destination; the other controls whether children
 * present only in the destination are deleted. Both are enabled unless turned off.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

public class RecursiveSyncOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean syncAdditions = true;
	
	private boolean syncDeletions = true;
	
	@Editable(name="Sync Children Additions", order=700, description="If enabled, child "
			+ "configurations exist in source configuration but not in destination configuration "
			+ "will be added.")
	public boolean isSyncAdditions() {
		return syncAdditions;
	}

	public void setSyncAdditions(boolean syncAdditions) {
		this.syncAdditions = syncAdditions;
	}

	@Editable(name="Sync Children Deletions", order=800, description="If enabled, child "
			+ "configurations exist in destination configuration but not in source configuration "
			+ "will be deleted.")
	public boolean isSyncDeletions() {
		return syncDeletions;
	}

	public void setSyncDeletions(boolean syncDeletions) {
		this.syncDeletions = syncDeletions;
	}
	
}
