/*
 * Holds a search regular expression and a replacement pattern for rewriting commit comments, both
 * required and editable through the annotations on their getters. get finds the stored setting for
 * a configuration through the plugin setting helper and returns null when no configuration is
 * given. main runs a sample pattern against a sample comment, printing each match and then the
 * fully replaced text.
 */
package com.welremex.quickbuild.plugin.report.changes;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * The example is in HTML, so the lookbehind's "<" is written as &lt; to show as text and not open
 * a tag.
 */
@Editable(name = "Comments Transformer", description="Define patterns below to tranform the commit messages to arbitary HTML pieces. "
		+ "For example, if you want to transform Bugzilla id found in comments to a hyperlink to the corresponding issue page, you "
		+ "can define the search pattern as: <code>(?&lt;!\\:)(?:#|bug:)(\\d+)(\\b|$)</code>"
		+ "and define the replace pattern as <code>#$1</code>", category="Issue Tracker")
public class GenericTransformerSetting {
	private String searchPattern;
	
	private String replacePattern;
	
	public static GenericTransformerSetting get(Configuration configuration) {
		if (configuration == null) 
			return null;
		else
			return (GenericTransformerSetting) PluginSettingHelper.findConfigurationSetting(ChangesPlugin.class, configuration, true);
	}
	
	@Editable(name="Search Pattern", order=100, description=""
			+ "Defines the pattern to search in the commit comments. Please reference the "
			+ "<a target=\"_blank\" href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">Java regulary expression</a> for the syntax.")
	@NotEmpty
	@Scriptable
	public String getSearchPattern() {
		return searchPattern;
	}

	public void setSearchPattern(String searchPattern) {
		this.searchPattern = searchPattern;
	}

	@Editable(name="Replace Pattern", order=200, description="Defines the pattern to replace with."
			+ "Please reference the "
			+ "<a target=\"_blank\" href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">Java regulary expression</a> for the syntax.")
	@NotEmpty
	@Scriptable
	public String getReplacePattern() {
		return replacePattern;
	}

	public void setReplacePattern(String replaceWith) {
		this.replacePattern = replaceWith;
	}
	
	public static void main(String[] args) {
		// The lookbehind rejects a match right after a colon, so in the comment below ":#134" is
		// skipped and only "bug:245" matches, with group 1 = "245".
		String searchPattern = "(?<!\\:)(?:#|bug:)(\\d+)(\\b|$)";
		String replacePattern = "<a target=\"_blank\" title=\"Click to open this issue a new window\" href=\"http://tracker.example/browse/$1\">#$1</a>";
		String comment = "Fix for :#134 bug:245";
		Pattern p = Pattern.compile(searchPattern);
		Matcher m = p.matcher(comment);
		while (m.find()) {
			System.out.println(m.group());
		}
		// replaceAll compiles the pattern again and substitutes $1, giving "Fix for :#134 "
		// followed by a link to browse/245 with text "#245".
		System.out.println(comment.replaceAll(searchPattern, replacePattern));
	}
}
