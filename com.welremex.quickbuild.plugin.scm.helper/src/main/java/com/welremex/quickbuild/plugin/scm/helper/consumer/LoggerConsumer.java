package com.welremex.quickbuild.plugin.scm.helper.consumer;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.Log;

import org.slf4j.Logger;

/**
 * Writes each output line to the current logger (the build log while a build runs) at a fixed
 * level.
 */
public class LoggerConsumer extends LineConsumer {

	private final Log.LogLevel level;
	
	public LoggerConsumer(Log.LogLevel level, String encoding) {
		super(encoding);
		this.level = level;
	}

	@Override
	public void consume(String line) {
		Logger logger = Context.getLogger();
		switch (level) {
		case ERROR:
			logger.error(line);
			break;
		case WARN:
			logger.warn(line);
			break;
		case INFO:
			logger.info(line);
			break;
		case DEBUG:
			logger.debug(line);
			break;
		case TRACE:
			logger.trace(line);
			break;
		}
	}

	public static LoggerConsumer debugConsumer() {
		return new LoggerConsumer(Log.LogLevel.DEBUG, "UTF-8");
	}
	
	public static LoggerConsumer infoConsumer() {
		return new LoggerConsumer(Log.LogLevel.INFO, "UTF-8");
	}
	
	public static LoggerConsumer errorConsumer() {
		return new LoggerConsumer(Log.LogLevel.ERROR, "UTF-8");
	}
	
}
