/*
 * Fixed choice returning INFO for every build; Editable order 30 places it between Warn (20) and
 * Debug (40).
 */
package com.welremex.quickbuild.setting.configuration.loglevel;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.model.Build;

@Editable(name="Info Level", order=30)
public class InfoLogLevel implements BuildLogLevel {

	private static final long serialVersionUID = 1L;

	@Override
	public LogLevel getLevel(Build build) {
		return LogLevel.INFO;
	}

}
