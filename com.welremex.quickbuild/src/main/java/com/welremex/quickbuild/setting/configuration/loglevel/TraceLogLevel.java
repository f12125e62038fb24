/*
 * Fixed choice returning TRACE for every build; Editable order 50 places it last among the fixed
 * levels.
 */
package com.welremex.quickbuild.setting.configuration.loglevel;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.model.Build;

@Editable(name="Trace Level", order=50)
public class TraceLogLevel implements BuildLogLevel {

	private static final long serialVersionUID = 1L;

	@Override
	public LogLevel getLevel(Build build) {
		return LogLevel.TRACE;
	}

}
