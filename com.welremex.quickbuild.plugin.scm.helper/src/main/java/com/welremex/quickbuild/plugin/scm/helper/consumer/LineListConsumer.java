package com.welremex.quickbuild.plugin.scm.helper.consumer;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Collects the output lines of a command, optionally logging each line at the given level. At
 * most maxLines lines are kept; later lines are still logged but not collected.
 */
public class LineListConsumer extends LineConsumer {

	protected List<String> lines = new ArrayList<String>();
	
	protected Logger logger;
	
	private final Log.LogLevel level;
	
	private final int maxLines;
	
	private boolean overflowWarned;
	
	public LineListConsumer(String encoding) {
		this(null, encoding);
	}
	
	public LineListConsumer(Log.LogLevel level, String encoding) {
		this(Integer.MAX_VALUE, Context.getLogger(), level, encoding);
	}
	
	public LineListConsumer(int maxLines, Logger logger, Log.LogLevel level, String encoding) {
		super(encoding);
		this.maxLines = maxLines;
		this.logger = logger != null? logger: Context.getLogger();
		this.level = level;
	}

	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Logs the line at the level of this consumer; does nothing if no level is set.
	 */
	protected void logLine(String line) {
		if (level == null)
			return;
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
	
	@Override
	public void consume(String line) {
		logLine(line);
		if (lines.size() < maxLines) {
			lines.add(line);
		} else if (!overflowWarned) {
			overflowWarned = true;
			logger.warn("Output exceeds " + maxLines + " lines, further lines are not collected.");
		}
	}

	public List<String> getLines() {
		return lines;
	}
	
	/**
	 * First collected line, or an empty string if nothing was collected.
	 */
	public String firstLine() {
		if (lines.isEmpty())
			return "";
		else
			return StringUtils.defaultString(lines.get(0));
	}
	
	/**
	 * Last collected line, or an empty string if nothing was collected.
	 */
	public String lastLine() {
		if (lines.isEmpty())
			return "";
		else
			return StringUtils.defaultString(lines.get(lines.size() - 1));
	}
	
	/**
	 * The collected lines joined by "\n".
	 */
	public String getContent() {
		return StringUtils.join(lines, "\n");
	}
	
}
