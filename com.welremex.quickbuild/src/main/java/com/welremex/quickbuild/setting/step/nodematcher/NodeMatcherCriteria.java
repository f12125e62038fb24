/*
 * Wraps one NodeMatcher so it can be held as a list entry; OrMatcher reads each entry's criteria,
 * which the @NotNull annotation requires to be set.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class NodeMatcherCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private NodeMatcher criteria;

	@Editable
	@NotNull
	public NodeMatcher getCriteria() {
		return criteria;
	}

	public void setCriteria(NodeMatcher criteria) {
		this.criteria = criteria;
	}
	
}
