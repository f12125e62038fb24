package com.welremex.quickbuild.extensionpoint;

/**
 * Callbacks take no arguments; each only signals the event it names.
 */
public interface BuildListener {
	void buildStarted();
	
	void buildFinished();
	
	void buildRecommended();
	
	void buildUnRecommended();
}
