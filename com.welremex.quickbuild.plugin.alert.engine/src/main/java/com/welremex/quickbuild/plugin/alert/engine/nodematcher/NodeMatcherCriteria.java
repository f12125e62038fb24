/*
 * Wraps one NodeMatcher so it can be an element of AndMatcher's list, delegating text, HTML and
 * validity to it.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class NodeMatcherCriteria implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private NodeMatcher criteria;

	public NodeMatcherCriteria() {
		
	}
	
	public NodeMatcherCriteria(NodeMatcher matcher) {
		this.criteria = matcher;
	}
	
	@Editable
	@NotNull
	public NodeMatcher getCriteria() {
		return criteria;
	}

	public void setCriteria(NodeMatcher criteria) {
		this.criteria = criteria;
	}
	
	@Override
	public String toString() {
		return criteria.toString();
	}
	
	public String toHtml() {
		return criteria.toHtml();
	}

	public boolean isValid() {
		// Unlike toString and toHtml, this checks for a missing matcher first and returns false
		// instead of delegating.
		return criteria != null && criteria.isValid();
	}
	
}
