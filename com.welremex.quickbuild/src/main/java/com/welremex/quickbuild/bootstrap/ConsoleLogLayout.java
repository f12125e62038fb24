package com.welremex.quickbuild.bootstrap;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout of the console log: the lines of {@link LogLayout}, passed through the log message 
 * transformer of the current build.
 */
public class ConsoleLogLayout extends LogLayout {
	
	@Override
	public String format(LoggingEvent event) {
		return LogMessageTransformer.transform(super.format(event));
	}
	
}
