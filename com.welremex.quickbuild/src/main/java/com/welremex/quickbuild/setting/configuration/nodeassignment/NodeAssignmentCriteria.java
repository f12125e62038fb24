/*
 * Holds one non-null NodeAssignment as an editable element of the criteria lists. AndAssignment
 * and OrAssignment walk these lists, calling getCriteria and then matches on each entry.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class NodeAssignmentCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private NodeAssignment criteria;
	
	@Editable
	@NotNull
	public NodeAssignment getCriteria() {
		return criteria;
	}

	public void setCriteria(NodeAssignment criteria) {
		this.criteria = criteria;
	}

}
