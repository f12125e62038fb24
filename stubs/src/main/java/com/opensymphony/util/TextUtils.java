package com.opensymphony.util;

/*
 * Stand-in for TextUtils of the OpenSymphony utilities, which the JIRA host puts into the Velocity
 * context of the JIRA add-on's views as "textutils"; the host cannot be had here.
 */
public class TextUtils {

	/** The text with &, <, >, " and ' written as HTML entities; null gives "". */
	public static String htmlEncode(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (char c: text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
