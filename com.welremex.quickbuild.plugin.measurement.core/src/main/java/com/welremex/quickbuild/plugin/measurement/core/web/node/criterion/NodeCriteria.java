/*
 * Holds an ordered list of node criteria plus the connective that joins them, and turns them into
 * one composite matcher. Criteria are added and removed by the UI, pruned with removeInvalid, and
 * then combined by toNodeMatcher, which copies the connective and adds one child matcher per
 * usable criterion.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CompositeNodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CompositeNodeMatcher.Connective;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("serial")
public class NodeCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<NodeCriterion> criterions = Lists.newArrayList();

	/**
	 * Defaults to AND; it is copied onto the composite matcher on each conversion.
	 */
	private Connective connective = Connective.AND;

	private String matching = "Matching";

	public List<NodeCriterion> getCriterions() {
		return criterions;
	}

	public void setCriterions(List<NodeCriterion> criterions) {
		// Keeps the given list itself, not a copy, so later changes made through either reference
		// are shared.
		this.criterions = criterions;
	}

	public Connective getConnective() {
		return connective;
	}

	public void setConnective(Connective connective) {
		this.connective = connective;
	}

	public String getMatching() {
		return matching;
	}

	public void setMatching(String matching) {
		this.matching = matching;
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

	public void remove(int index) {
		// Removes by position; an out-of-range index makes the list throw
		// IndexOutOfBoundsException.
		criterions.remove(index);
	}

	/**
	 * remove all the invalid criteria.
	 */
	public void removeInvalid() {
		// Removes through the iterator so the list can shrink while it is walked without a
		// ConcurrentModificationException.
		for (Iterator<NodeCriterion> it = criterions.iterator(); it.hasNext(); ) {
			NodeCriterion c = it.next(); 
			if (!c.isValid()) {
				it.remove();
			}
		}
	}
	
	public CompositeNodeMatcher toNodeMatcher() {
		CompositeNodeMatcher matcher = new CompositeNodeMatcher();
		matcher.setConnective(connective);
		for (NodeCriterion each : criterions) {
			NodeMatcher m = each.toNodeMatcher();
			// Null matchers, such as the one from EmptyCriterion, and matchers that report
			// themselves invalid are left out; if every one is left out, the composite has no
			// children.
			if (m != null && m.isValid()) {
				matcher.addMatcher(m);
			}
		}
		return matcher;
	}
}
