package com.welremex.quickbuild.plugin.tracker.core.extensionpoint;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.changes.extensionpoint.CommentTransformer;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Every tracker is also a CommentTransformer, so one implementation serves both issue lookup and
 * comment transformation.
 */
public interface IssueTracker extends CommentTransformer {
	int getIssueCount(Build build);
	
	Pattern getIssuePattern();
	
	String extractIssueKey(String change);
	
	/**
	 * Fetch issues.
	 * 
	 * @param keys
	 * 			issue keys to fetch
	 * @return 
	 * 			issues keyed by corresponding issue key
	 */
	Map<String, Issue> fetchIssues(Collection<String> keys);
	
	/**
	 * Get issue url pattern in format like <tt>http://tracker.example/${issue}</tt>.
	 *   
	 * @return
	 * 			issue url pattern
	 */
	String getIssueUrlPattern();
}
