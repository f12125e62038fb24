package com.welremex.quickbuild.util;

/**
 * Commons-lang WordUtils (capitalize, capitalizeFully, uncapitalize, wrap ...) plus uncamel.
 */
public class WordUtils extends org.apache.commons.lang.WordUtils {

	/**
	 * Split a camel case string into space separated words, keeping the case of each 
	 * letter. For example "BuildsPage" gives "Builds Page", "HTTPServer2Page" gives 
	 * "HTTP Server2 Page". A null string gives null.
	 */
	public static String uncamel(String str) {
		if (str == null)
			return null;
		StringBuilder buffer = new StringBuilder(str.length() + 8);
		for (int i=0; i<str.length(); i++) {
			char c = str.charAt(i);
			if (i != 0 && Character.isUpperCase(c)) {
				char prev = str.charAt(i-1);
				boolean nextIsLower = i+1 < str.length() && Character.isLowerCase(str.charAt(i+1));
				if (Character.isLowerCase(prev) || Character.isDigit(prev) 
						|| (Character.isUpperCase(prev) && nextIsLower)) {
					buffer.append(' ');
				}
			}
			buffer.append(c);
		}
		return buffer.toString();
	}
}
