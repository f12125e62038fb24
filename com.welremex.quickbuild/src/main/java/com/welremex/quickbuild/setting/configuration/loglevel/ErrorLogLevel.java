/*
 * Fixed choice returning ERROR for every build; with Editable order 10 it comes first among the
 * fixed levels.
 */
package com.welremex.quickbuild.setting.configuration.loglevel;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.model.Build;

@Editable(name="Error Level", order=10)
public class ErrorLogLevel implements BuildLogLevel {

	private static final long serialVersionUID = 1L;

	@Override
	public LogLevel getLevel(Build build) {
		return LogLevel.ERROR;
	}

}
