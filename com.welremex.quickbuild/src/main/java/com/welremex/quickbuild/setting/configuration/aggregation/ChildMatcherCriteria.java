/*
 * Serializable wrapper that holds one build matcher, used as a list element by the And and Or
 * matchers, which call getCriteria().matches on each entry.
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class ChildMatcherCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private BuildMatcher criteria;
	
	@Editable
	@NotNull
	public BuildMatcher getCriteria() {
		return criteria;
	}

	public void setCriteria(BuildMatcher criteria) {
		this.criteria = criteria;
	}

}
