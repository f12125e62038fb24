/*
 * Log4j layout writing each event as timestamp, bracketed thread, level, logger name and message,
 * with stack trace lines appended and each line on its own output line.
 */
package com.welremex.quickbuild.bootstrap;

import java.util.StringTokenizer;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.joda.time.DateTime;

public class LogLayout extends Layout {
	
    @Override
    public String format(LoggingEvent event) {
        final StringBuffer buffer = new StringBuffer();

        buffer.append(Bootstrap.LOG_DATETIME_FORMATTER.print(new DateTime(event.getTimeStamp())) + " ");
        
        // Brackets become parentheses so the only square brackets on the line mark the thread
        // field.
        String threadName = event.getThreadName().replace('[', '(');
        threadName = threadName.replace(']', ')');
        buffer.append("[" + threadName + "] ");
        
        String level;
        // ALL prints as TRACE; FATAL and OFF print as ERROR.
        if (event.getLevel() == Level.ALL)
        	level = "TRACE";
        else if (event.getLevel() == Level.FATAL)
        	level = "ERROR";
        else if (event.getLevel() == Level.OFF)
        	level = "ERROR";
        else
        	level = event.getLevel().toString();

        buffer.append(level + " ");

        if (event.getLoggerName() != null && event.getLoggerName().length() != 0)
        	buffer.append(event.getLoggerName().replace('-', '_') + " -");
        else 
        	buffer.append(" ");

        String message = event.getRenderedMessage();
        // A space keeps an empty message yielding one token, so the event still prints a line.
        if (message == null || message.length() == 0)
        	message = " ";
        
        if (event.getThrowableStrRep() != null) {
			for (String each: event.getThrowableStrRep()) 
				message += "\n" + each;
        }

        // CR and LF both split, so blank lines vanish: "a\n\nb" prints " a" and " b".
        StringTokenizer tokenizer = new StringTokenizer(message, "\n" + "\r");
        while (tokenizer.hasMoreTokens()) {
           String token = tokenizer.nextToken();
           buffer.append(" " + token + Bootstrap.getLineSeparator());
        }
    
        return buffer.toString();
    }

    @Override
	public void activateOptions() {
    }

	/**
	 * False because format appends the throwable lines itself.
	 */
	@Override
	public boolean ignoresThrowable() {
		return false;
	}
}
