/*
 * Strategy that decides which log level a given build uses; implementations are Serializable
 * settings chosen in the editor.
 */
package com.welremex.quickbuild.setting.configuration.loglevel;

import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.model.Build;

import java.io.Serializable;

public interface BuildLogLevel extends Serializable {
	
	LogLevel getLevel(Build build);

}
