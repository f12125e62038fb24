/*
 * Holds a list of node criteria and the connective that joins them, and turns them into one
 * composite node matcher. Criteria with an empty value can be pruned first. During conversion, a
 * criterion is skipped when its matcher is null or reports itself invalid.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CompositeNodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CompositeNodeMatcher.Connective;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class NodeCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by reference: getCriterions returns this same list, and setCriterions stores the
	 * given list without copying it, so add and remove act on whichever list was set last.
	 */
	private List<NodeCriterion> criterions = Lists.newArrayList();
	
	/**
	 * Defaults to AND and is passed to the composite matcher unchanged.
	 */
	private Connective connective = Connective.AND;
	
	public List<NodeCriterion> getCriterions() {
		return criterions;
	}

	public void setCriterions(List<NodeCriterion> criterions) {
		this.criterions = criterions;
	}

	public Connective getConnective() {
		return connective;
	}

	public void setConnective(Connective connective) {
		this.connective = connective;
	}

	public boolean isEmpty() {
		return criterions.isEmpty();
	}

	public void add(NodeCriterion criterion) {
		criterions.add(criterion);
	}

	public void remove(NodeCriterion criterion) {
		criterions.remove(criterion);
	}

	/**
	 * The list's remove(int) throws when the index is outside its range.
	 */
	public void remove(int index) {
		criterions.remove(index);
	}

	// Drops criteria that have no value entered
	public void removeInvalid() {
		// Removal goes through the iterator so the list can shrink while it is being walked. A
		// null value and an empty value are both treated as missing.
		Iterator<NodeCriterion> it = criterions.iterator();
		while (it.hasNext()) {
			NodeCriterion c = it.next();
			if (Strings.isNullOrEmpty(c.getValue())) {
				it.remove();
			}
		}
	}

	public CompositeNodeMatcher toNodeMatcher() {
		CompositeNodeMatcher matcher = new CompositeNodeMatcher();
		matcher.setConnective(connective);
		for (NodeCriterion each: criterions) {
			NodeMatcher m = each.toNodeMatcher();
			// Because of this check the result can hold fewer matchers than there are criteria, or
			// none at all.
			if (m != null && m.isValid()) {
				matcher.addMatcher(m);
			}
			
		}
		return matcher;
	}
	
}
