/*
 * Formats each log4j event as one HTML list item. The rendered message is split on line breaks,
 * and each non-empty piece is HTML-escaped and followed by <br>. ignoresThrowable returns true, so
 * stack traces are not rendered here.
 */
package com.welremex.quickbuild.bootstrap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class HtmlLogLayout extends Layout {

	@Override
	public String format(LoggingEvent event) {
		StringBuffer buffer = new StringBuffer("<li>");
		
		String message = event.getRenderedMessage();
		for (String each: StringUtils.split(StringUtils.defaultString(message), "\n\r")) { 
			buffer.append(StringEscapeUtils.escapeHtml(each) + "<br>");
		}
		buffer.append("</li>");		

		return buffer.toString();
	}

	@Override
	public boolean ignoresThrowable() {
		return true;
	}

	@Override
	public void activateOptions() {
	}

}
