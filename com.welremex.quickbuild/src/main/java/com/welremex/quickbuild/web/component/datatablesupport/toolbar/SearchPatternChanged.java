/*
 * An event payload carrying an Ajax target, a search pattern and a match type, with all three
 * fixed at construction. It lets a receiver re-render through the target and build criteria from
 * the pattern. The two-argument factory uses CONTAINING as the match type.
 */
package com.welremex.quickbuild.web.component.datatablesupport.toolbar;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class SearchPatternChanged {

	private final AjaxRequestTarget target;
	
	private final String pattern;
	
	private final MatchType matchType;
	
	public static SearchPatternChanged of(AjaxRequestTarget target, String pattern) {
		return of(target, pattern, MatchType.CONTAINING);
	}
	
	public static SearchPatternChanged of(AjaxRequestTarget target, String pattern, MatchType matchType) {
		return new SearchPatternChanged(target, pattern, matchType);
	}
	
	/**
	 * Package-private, so code outside this package creates instances through the of factories.
	 */
	SearchPatternChanged(AjaxRequestTarget target, String pattern, MatchType matchType) {
		this.target = target;
		this.pattern = pattern;
		this.matchType = matchType;
	}

	/**
	 * @return the target
	 */
	public AjaxRequestTarget getTarget() {
		return target;
	}
	
	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}
	
	/**
	 * @return the matchType
	 */
	public MatchType getMatchType() {
		return matchType;
	}
	
}
