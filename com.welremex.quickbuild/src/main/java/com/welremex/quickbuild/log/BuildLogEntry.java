/*
 * Holds one build log record and renders it as a plain-text line or an HTML div. Both renderers
 * print the time as HH:mm:ss,SSS in the context time zone, optionally the step path and node
 * address, then the level padded to five characters, the message, and each stack trace line
 * indented on its own line. The HTML form caps message length. It either passes the message
 * through StringUtils.formatAsHtml or keeps whitelisted tags and turns bare URLs, www hosts and
 * email addresses into links.
 */
package com.welremex.quickbuild.log;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.util.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Whitelist;
import org.nibor.autolink.LinkExtractor;
import org.nibor.autolink.LinkSpan;
import org.nibor.autolink.LinkType;

public class BuildLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Default cap on rendered HTML message length, used when the MAX_LOG_LINE_LEN system property
	 * is unset.
	 */
	private static final int MAX_MESSAGE_LEN = 1024;
	
	private Date date;
	
	private Log.LogLevel logLevel;
	
	private String nodeAddress;
				
	private StepPath stepPath;
	
	private String jobName;
	
	private String message;
	
	private String stackTrace;
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Log.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Log.LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public StepPath getStepPath() {
		return stepPath;
	}

	public void setStepPath(StepPath stepPath) {
		this.stepPath = stepPath;
	}

	public String getNodeAddress() {
		return nodeAddress;
	}

	public void setNodeAddress(String nodeAddress) {
		this.nodeAddress = nodeAddress;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String renderAsHtml(boolean showExtraInfo, boolean preserveHtmlTags) {
		// Created per call rather than shared, as SimpleDateFormat is not thread-safe; it shows
		// the time of day only.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");
		sdf.setTimeZone(Context.getTimeZone());

		StringBuffer buffer = new StringBuffer();
		buffer.append("<div class='log-entry log-" + logLevel.name().toLowerCase() + "'>");
		
		buffer.append(sdf.format(date));

		if (showExtraInfo) {
			buffer.append(" [" + ((stepPath != null) ? stepPath : "") + "@" + nodeAddress + "]");
		}
		// The padding spaces from align become &nbsp; so the browser does not collapse them: WARN
		// renders as WARN followed by one non-breaking space.
		buffer.append("&nbsp;" + logLevel.align().replace(" ", "&nbsp;") + " - ");
		
		if (message != null) {
			String maxLogLineLenProp = System.getProperty("MAX_LOG_LINE_LEN");
			int maxLogLineLen;
			if (maxLogLineLenProp != null) {
				// A non-numeric property value makes parseInt throw NumberFormatException, failing
				// the whole render.
				maxLogLineLen = Integer.parseInt(maxLogLineLenProp);
			} else {
				maxLogLineLen = MAX_MESSAGE_LEN;
			}					
			
			String abbreviated = StringUtils.abbreviate(message, maxLogLineLen);
			
			if (preserveHtmlTags) {
				String baseUrl = CacheManager.instance.getSystemSetting().getUrl();
				// First pass: clean the formatted message against the relaxed whitelist, keeping
				// relative links resolvable against the system URL. The result is then parsed so
				// that top-level text nodes and element nodes can be handled apart.
				Document doc = Jsoup.parse(Jsoup.clean(StringUtils.formatAsHtml(abbreviated), baseUrl, Whitelist.relaxed().preserveRelativeLinks(true)));
				for (Node node: doc.body().childNodes()) {
					if (node instanceof TextNode) {
						String text = ((TextNode)node).getWholeText();
						
						LinkExtractor linkExtractor = LinkExtractor.builder()
								.linkTypes(EnumSet.of(LinkType.URL, LinkType.WWW, LinkType.EMAIL)).build();
						Iterable<LinkSpan> links = linkExtractor.extractLinks(text);

						// end position of the previous link in the text
						int last = 0;
						StringBuilder html = new StringBuilder();
						for (LinkSpan link: links) {
							String original, replaceWith;
							if (link.getType() == LinkType.URL) {
								original = StringEscapeUtils.escapeHtml(text.substring(link.getBeginIndex(), link.getEndIndex()));
								replaceWith = String.format("<a href=\"%s\">%s</a>", original, original);
							} else if (link.getType() == LinkType.WWW) {
								original = StringEscapeUtils.escapeHtml(text.substring(link.getBeginIndex(), link.getEndIndex()));
								replaceWith = String.format("<a href=\"http://%s\">%s</a>", original, original);
							} else {
								original = StringEscapeUtils.escapeHtml(text.substring(link.getBeginIndex(), link.getEndIndex()));
								replaceWith = String.format("<a href=\"mailto:%s\">%s</a>", original, original);
							}
							// Text between the previous link's end and this link's start is copied
							// unchanged. After the loop the tail from the last link end is
							// appended, so text with no links is copied whole.
							html.append(text.substring(last, link.getBeginIndex()));
							html.append(replaceWith);
							last = link.getEndIndex();
						}
						html.append(text.substring(last));
						
						// the text is decoded markup: its tags are kept, but only those the whitelist allows
						buffer.append(Jsoup.clean(html.toString(), baseUrl, Whitelist.relaxed().preserveRelativeLinks(true), 
								new Document.OutputSettings().prettyPrint(false)));
					} else {
						buffer.append(node.outerHtml());
					}
				}
			} else {
				buffer.append(StringUtils.formatAsHtml(abbreviated));
			}
		}
		
		if (stackTrace != null) {
			// Each stack trace line starts a new line indented by four non-breaking spaces.
			for (String line: StringUtils.split(stackTrace, "\n")) 
				buffer.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;" + StringUtils.formatAsHtml(line));
		}
		
		buffer.append("</div>");
		
		return buffer.toString();
	}
	
	public String renderAsText(String lineSeparator, boolean showExtraInfo) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");
		sdf.setTimeZone(Context.getTimeZone());
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(sdf.format(date));

		if (showExtraInfo) {
			// A null step path prints as an empty string, so the bracket reads ' [@' followed by
			// the node address.
			buffer.append(" [" + ((stepPath != null) ? stepPath : "") + "@" + nodeAddress + "]");
		}			
		buffer.append(" " + logLevel.align() + " - ");
		
		if (message != null)
			buffer.append(message);
		
		if (stackTrace != null) {
			for (String line: StringUtils.split(stackTrace, "\n"))
				buffer.append(lineSeparator + "    " + line);
		}
		
		buffer.append(lineSeparator);
		
		return buffer.toString();
	}
	
}
