/*
 * Combines a list of child matchers with AND or OR to decide whether a grid node matches. Children
 * are added or removed one at a time, or the whole list is replaced with setMatchers; getMatchers
 * hands out the held list itself, so changes to it change this matcher. Matching stops at the
 * first deciding child, and a null connective is handled as OR. The composite is valid only when
 * every child is valid, and its text forms list only valid children.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;

import java.util.List;

public class CompositeNodeMatcher implements NodeMatcher{

	private static final long serialVersionUID = 1L;
	
	public enum Connective {AND, OR}
	
	/**
	 * Starts as an empty mutable list; while empty, matches accepts every node.
	 */
	private List<NodeMatcher> matchers = Lists.newArrayList();
	
	/**
	 * Null until set; matches and toHtml treat null as OR.
	 */
	private Connective connective;

	public String getName() {
		return "Composite Node Matcher";
	}

	@Override
	public String toHtml() {
		List<String> list = Lists.newArrayList();
		for (NodeMatcher each:matchers) {
			if (each.isValid())
				list.add(each.toHtml());
		}
		// A missing connective is shown as OR, as matches() treats it. The result looks
		// like "a AND b".
		return Joiner.on(new StringBuilder(" ").append((connective == null ? Connective.OR : connective).name()).append(" ").toString()).join(list);
	}

	@Override
	public boolean matches(GridNode node) {
		// No children means no restriction, so every node matches whatever the connective.
		if (matchers.isEmpty())
			return true;
		
		// AND stops at the first child that rejects the node; children answering [true, false,
		// true] return false after the second.
		if (connective == Connective.AND) {
			for (NodeMatcher each:matchers) {
				if (!each.matches(node))
					return false;
			}
			return true;
		} else {
			// Any connective other than AND, null included, takes this OR path, which stops at the
			// first child that accepts the node.
			for (NodeMatcher each:matchers) {
				if (each.matches(node))
					return true;
			}
			return false;
		}
	}

	public void addMatcher(NodeMatcher matcher) {
		matchers.add(matcher);
	}
	
	/**
	 * List removal uses the children's equals, so an equal but distinct matcher removes the first
	 * equal entry.
	 */
	public void removeMatcher(NodeMatcher matcher) {
		matchers.remove(matcher);
	}

	public Connective getConnective() {
		return connective;
	}

	public void setConnective(Connective connective) {
		this.connective = connective;
	}

	public List<NodeMatcher> getMatchers() {
		return matchers;
	}

	public void setMatchers(List<NodeMatcher> matchers) {
		this.matchers = matchers;
	}
	
    @Override
    public int hashCode() {
    	// Hash and equality depend on the connective and the list in order, so the same children
    	// in another order compare unequal.
    	return Objects.hashCode(connective, matchers);
    }
    
    @Override
    public String toString() {
    	List<String> list = Lists.newArrayList();
    	for (NodeMatcher each:matchers) {
    		if (each.isValid())
    			list.add(each.toString());
    	}
		return Joiner.on(new StringBuilder(" ").append(connective.name()).append(" ").toString()).skipNulls().join(list);    	
    }
    
    @Override
    public boolean equals(Object other) {
    	if (this == other)
    		return true;
    	if ((other instanceof CompositeNodeMatcher)) {
    		CompositeNodeMatcher rhs = (CompositeNodeMatcher)other;
    		return Objects.equal(connective, rhs.connective) && Objects.equal(matchers, rhs.matchers);
    	}
    	return false;
    }

	@Override
	public boolean isValid() {
		// An invalid child makes the whole composite invalid, while toHtml and toString just skip
		// it; an empty composite is valid.
		for (NodeMatcher each:matchers) {
			if (!each.isValid())
				return false;
		}
		return true;
	}
}
