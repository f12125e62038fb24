/*
 * Base class for consumers of MSBuild output. It holds the failed flag and the error and warning
 * counts that subclasses set while reading, plus a log helper that sends a line to the context
 * logger at a chosen level. Non-blank lines first have pairs of leading spaces turned into tabs.
 */
package com.welremex.quickbuild.plugin.builder.msbuild;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.log.Log.LogLevel;

import org.apache.commons.lang.StringUtils;

public abstract class LineConsumer extends com.welremex.quickbuild.execution.LineConsumer {
	protected boolean failed = false;

	protected int errors;
	
	protected int warnings;
	
	public abstract String getErrorInfo();
	
	protected void log(String line, LogLevel level) {
		// Blank lines skip formatting and always go to INFO, whatever level was requested.
		if (StringUtils.isBlank(line)) {
			Context.getLogger().info(line);
		} else {
			String actual = formatLine(line);			
			switch(level) {
			case ERROR:
				Context.getLogger().error(actual);
				break;
			case WARN:
				Context.getLogger().warn(actual);
				break;
			case INFO:
				Context.getLogger().info(actual);
				break;
			case DEBUG:
				Context.getLogger().debug(actual);
				break;
			case TRACE:
				Context.getLogger().trace(actual);
				break;
			}
		}
	}
	
	/**
	 * For example, five spaces then "x" gives pos 5; the pairs become two tabs, and the odd
	 * leftover space stays before "x". A line starting with fewer than two spaces is returned
	 * unchanged.
	 */
	protected String formatLine(String line) {
		if (line.startsWith("  ")) {
			int pos = 0;
			for (; pos < line.length(); pos++) {
				char c = line.charAt(pos);
				if (c != ' ')
					break;
			}
			String spaces = line.substring(0, pos);
			String other = line.substring(pos);
			return spaces.replace("  ", "\t") + other;
		} else
			return line;
	}
	
	public boolean isBuildFailed() {
		return failed;
	}
	
	public int getTotalErrors() {
		return errors;
	}
	
	public int getTotalWarnings() {
		return warnings;
	}

}
