package com.welremex.quickbuild.setting.configuration.artifactcleanup;

import java.io.Serializable;

public abstract class ArtifactCleanupStrategy implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean cleanupBuildLog;
	
	public boolean isCleanupBuildLog() {
		return cleanupBuildLog;
	}

	public void setCleanupBuildLog(boolean cleanupBuildLog) {
		this.cleanupBuildLog = cleanupBuildLog;
	}

	// Number of builds or days to reserve artifacts for; 0 means artifacts are not cleaned up
	public abstract int getCount();
	
}
