/*
 * Callback given each build log entry along with its build.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.log.BuildLogEntry;
import com.welremex.quickbuild.model.Build;

public interface BuildLogListener {
	void onLogging(Build build, BuildLogEntry entry);
}
