/*
 * Holds one node-matching outcome: whether the node matched, plus the reasons explaining it, which
 * composite matchers pass on or collect.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import java.util.Arrays;
import java.util.List;

public class MatchResult {

	private final boolean matched;
	
	private final List<String> reasons;
	
	public MatchResult(boolean matched, List<String> reasons) {
		this.matched = matched;
		this.reasons = reasons;
	}
	
	/**
	 * Wraps the single reason in a fixed-size list.
	 */
	public MatchResult(boolean matched, String reason) {
		this(matched, Arrays.asList(reason));
	}

	public boolean isMatched() {
		return matched;
	}

	public List<String> getReasons() {
		return reasons;
	}
	
}
