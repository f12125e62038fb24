/*
 * Listener with one hook for before and one for after an execution.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

public interface ActionListener {
	void beforeExecute();
	void afterExecute();
}
