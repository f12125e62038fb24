/*
 * Holds one log entry (timestamp, thread, level, logger and a possibly multi-line message) and
 * converts it in both directions. fromString parses the text of the node's log. renderAsText and
 * renderAsHtml format the entry back out, for NodeLogTextStream and NodeLogHtmlStream. In both
 * renderings, message lines after the first are indented by four spaces, the same leading-space
 * form NodeLogStream uses to find continuation lines.
 */
package com.welremex.quickbuild.log;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class NodeLogEntry {
	private Date date;
	
	private String threadName;
	
	private Log.LogLevel logLevel;
	
	private String loggerName;

	private String message;
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public Log.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Log.LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public String renderAsText(String lineSeparator) {
		StringBuffer buffer = new StringBuffer();
		// A new formatter is made on each call, so concurrent renders never share one
		// SimpleDateFormat; it is set to Context's time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		sdf.setTimeZone(Context.getTimeZone());
		buffer.append(sdf.format(date)+" ["+threadName+"] " + logLevel.align() + " " + loggerName + " - ");
		int index = 0;
		// Example: message "a\nb" with separator "\r\n" gives "... - a\r\n    b\r\n"; the last
		// line gets no indent, only the closing separator.
		String[] lines = StringUtils.split(message, "\n");
		for (String line: lines) {
			buffer.append(line);
			if (index != lines.length-1)
				buffer.append(lineSeparator + "    ");
			index++;
		}
		buffer.append(lineSeparator);
		return buffer.toString();
	}

	public String renderAsHtml() {
		StringBuffer buffer = new StringBuffer();
		// The anchor is named by the entry's epoch milliseconds, so a page can link to that entry.
		buffer.append("<a name='" + date.getTime() + "'></a>");
		buffer.append("<div class='log-entry log-" + logLevel.name().toLowerCase() + "'>");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		sdf.setTimeZone(Context.getTimeZone());
		buffer.append(sdf.format(date) + " [" + StringUtils.formatAsHtml(threadName) + "]&nbsp;" 
				+ logLevel.align().replace(" ", "&nbsp;") + "&nbsp;");
		buffer.append(StringUtils.formatAsHtml(loggerName) + " - ");
		int index = 0;
		String[] lines = StringUtils.split(message, "\n");
		for (String line: lines) {
			buffer.append(StringUtils.formatAsHtml(line));
			if (index != lines.length-1)
				buffer.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;");
			index++;
		}
		buffer.append("</div>");
		return buffer.toString();
	}
	
	public static NodeLogEntry fromString(String string) {
		NodeLogEntry entry = new NodeLogEntry();
		StringTokenizer tokenizer = new StringTokenizer(string);
		// The date is everything before "[", trimmed. Each nextToken(delim) switches delimiters
		// and starts at the current position, so the next token begins with the "[" that ended
		// this one: "[main] INFO x - msg" yields "[main", and substring(1) leaves "main".
		entry.setDate(Bootstrap.LOG_DATETIME_FORMATTER.parseDateTime(tokenizer.nextToken("[").trim()).toDate());
		entry.setThreadName(tokenizer.nextToken("]").substring(1));
		// Discards the "]" left at the cursor.
		tokenizer.nextToken(" ");
		entry.setLogLevel(Log.LogLevel.valueOf(tokenizer.nextToken(" ")));
		entry.setLoggerName(tokenizer.nextToken("-").trim());
		// This token begins at the "-" after the logger name, so substring(2) drops "- "; the
		// remaining lines are rejoined with "\n".
		String message = tokenizer.nextToken("\n").substring(2);
		while (tokenizer.hasMoreTokens())
			message += "\n" + tokenizer.nextToken();
		entry.setMessage(message);
		return entry;
	}
}
