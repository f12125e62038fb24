/*
 * Fixed choice returning WARN for every build; Editable order 20 places it between Error (10) and
 * Info (30).
 */
package com.welremex.quickbuild.setting.configuration.loglevel;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.model.Build;

@Editable(name="Warn Level", order=20)
public class WarnLogLevel implements BuildLogLevel {

	private static final long serialVersionUID = 1L;

	@Override
	public LogLevel getLevel(Build build) {
		return LogLevel.WARN;
	}

}
