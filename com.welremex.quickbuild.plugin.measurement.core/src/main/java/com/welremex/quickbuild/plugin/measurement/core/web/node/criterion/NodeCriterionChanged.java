/*
 * Event payload that the criterion editor broadcasts after its type changes, carrying the editor's
 * position, the newly created criterion and the Ajax target.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import org.apache.wicket.ajax.AjaxRequestTarget;

@SuppressWarnings("serial")
public class NodeCriterionChanged {

	/**
	 * The index given to the editor at construction, used to identify which criterion was
	 * replaced.
	 */
	private final int pos;

	private final NodeCriterion criterion;
	
	private final AjaxRequestTarget target;

	public NodeCriterionChanged(int pos, NodeCriterion criterion, AjaxRequestTarget target) {
		this.pos = pos;
		this.criterion = criterion;
		this.target = target;
	}

	public int getPos() {
		return pos;
	}

	public NodeCriterion getCriterion() {
		return criterion;
	}

	public AjaxRequestTarget getTarget() {
		return target;
	}
	
}
