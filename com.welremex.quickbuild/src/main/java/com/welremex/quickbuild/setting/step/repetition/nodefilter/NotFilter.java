/*
 * Inverts one nested node filter, so a node matches exactly when the nested filter rejects it for
 * the same step.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import javax.validation.constraints.NotNull;

@Editable(name = "Node not matching specified criteria", order = 224)
public class NotFilter implements NodeFilter {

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

	@Override
	public boolean matches(Step step, GridNode node) {
		// For example, wrapping the Windows filter selects every node whose lowercased os.name
		// does not start with win.
		return !criteria.matches(step, node);
	}

}
