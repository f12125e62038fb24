/*
 * Carries an Ajax request target with a node criteria object, both fixed at construction, so a
 * receiver can read the criteria and update components.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class NodeCriteriaChanged {

	private final AjaxRequestTarget target;
	
	private final NodeCriteria criteria;
	
	public NodeCriteriaChanged(AjaxRequestTarget target, NodeCriteria criteria) {
		this.target = target;
		this.criteria = criteria;
	}

	public AjaxRequestTarget getTarget() {
		return target;
	}

	public NodeCriteria getCriteria() {
		return criteria;
	}
	
}
