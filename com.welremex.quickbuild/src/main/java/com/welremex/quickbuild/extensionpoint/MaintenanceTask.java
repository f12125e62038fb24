/*
 * One maintenance action, run through a single no-argument execute call.
 */
package com.welremex.quickbuild.extensionpoint;

public interface MaintenanceTask {
	void execute();
}
