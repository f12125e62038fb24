/*
 * Holds one NodeSelection so that AndSelection and OrSelection can keep editable lists of nested
 * selections. The criterion is required to be non-null.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class NodeSelectionCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private NodeSelection criteria;
	
	@Editable
	@NotNull
	public NodeSelection getCriteria() {
		return criteria;
	}

	public void setCriteria(NodeSelection criteria) {
		this.criteria = criteria;
	}

}
