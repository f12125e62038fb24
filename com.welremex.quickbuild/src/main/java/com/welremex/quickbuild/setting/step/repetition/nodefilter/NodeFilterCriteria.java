/*
 * Wraps a single node filter so that the and and or filters can hold lists of editable entries.
 * Each entry requires a non-null filter.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class NodeFilterCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private NodeFilter criteria;

	@Editable
	@NotNull
	public NodeFilter getCriteria() {
		return criteria;
	}

	public void setCriteria(NodeFilter criteria) {
		this.criteria = criteria;
	}

}
