package com.welremex.quickbuild.plugin.report.changes.extensionpoint;

import java.util.Map;

/**
 * The result is HTML, so implementations decide how comment text gets escaped.
 */
public interface ChangeFormatterSupport {

	/**
	 * 
	 * @param changeComment
	 * @param variables
	 * @return html string for a specific change formatter
	 */
	String format(String changeComment, Map<String, Object> variables);
}
