/*
 * Event payload carrying a changed set of node criteria together with the Ajax request target for
 * repainting, plus an optional filter name.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import org.apache.wicket.ajax.AjaxRequestTarget;

@SuppressWarnings("serial")
public class NodeCriteriaChanged {

	private final AjaxRequestTarget target;

	private final NodeCriteria criteria;

	private String filterName;

	/**
	 * Leaves filterName null; the three-argument form calls this constructor first and then sets
	 * it.
	 */
	public NodeCriteriaChanged(AjaxRequestTarget target, NodeCriteria criteria) {
		this.target = target;
		this.criteria = criteria;
	}

	/**
	 * @param filterName
	 * 		name of the saved user filter the criteria come from, or null
	 */
	public NodeCriteriaChanged(AjaxRequestTarget target, NodeCriteria criteria, String filterName) {
		this(target, criteria);
		this.filterName = filterName;
	}

	public String getFilterName() {
		return filterName;
	}

	public AjaxRequestTarget getTarget() {
		return target;
	}

	public NodeCriteria getCriteria() {
		return criteria;
	}

}
