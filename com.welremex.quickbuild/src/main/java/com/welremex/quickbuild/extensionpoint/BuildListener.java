/*
 * Callbacks for build start and finish, recommendation changes, and each grid job's start and
 * finish.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.grid.GridJob;

public interface BuildListener {
	void buildStarted();
	
	void buildFinished();
	
	void buildRecommended();
	
	void buildUnRecommended();
	
	void jobStarted(GridJob job);
	
	void jobFinished(GridJob job);
}
