package com.welremex.quickbuild.plugin.tracker.core.utils;

import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;

import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;

public class StringHelper {

	/**
	 * Strips trailing slashes and back slashes from the url.
	 */
	public static String normalizeUrl(String url) {
		if (url == null)
			return null;
		String result = url.trim();
		while (result.endsWith("/") || result.endsWith("\\"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * Parses lines of the form <code>name=value</code> into a case insensitive map which
	 * keeps the original spelling of the names. Blank lines and lines without '=' are skipped.
	 */
	public static CaseInsensitiveMap<String> getOptionsFromDefinition(String definition) {
		CaseInsensitiveMap<String> options = CaseInsensitiveMap.create(new LinkedHashMap<String, String>());
		if (StringUtils.isBlank(definition))
			return options;
		for (String line : StringUtils.split(definition, "\r\n")) {
			int index = line.indexOf('=');
			if (index <= 0)
				continue;
			String name = line.substring(0, index).trim();
			if (name.length() != 0)
				options.put(name, line.substring(index + 1).trim());
		}
		return options;
	}

	/**
	 * Removes the leading '-' characters of an option, e.g. "--opt" gives "opt".
	 */
	public static String stripLeadingHyphens(String option) {
		if (option == null)
			return null;
		int i = 0;
		while (i < option.length() && option.charAt(i) == '-')
			i++;
		return option.substring(i);
	}
}
