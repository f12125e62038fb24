/*
 * Fixed choice returning DEBUG for every build; Editable order 40 places it between Info (30) and
 * Trace (50).
 */
package com.welremex.quickbuild.setting.configuration.loglevel;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.model.Build;

@Editable(name="Debug Level", order=40)
public class DebugLogLevel implements BuildLogLevel {

	private static final long serialVersionUID = 1L;

	@Override
	public LogLevel getLevel(Build build) {
		return LogLevel.DEBUG;
	}

}
