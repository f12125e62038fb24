/*
 * Combines a list of wrapped matchers with logical AND: a node matches only when every criterion's
 * matcher accepts it. Criteria are checked in list order, and checking stops at the first
 * rejection. The criteria list is the only state. Equality, hashing, text and HTML rendering, and
 * validity are all derived from it, with each element delegating to its own NodeMatcher.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="Nodes matching all specified criterias", order=210)
public class AndMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	private List<NodeMatcherCriteria> criterias;
	
	@Editable
	@Size(min=2, max=100)
	public List<NodeMatcherCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<NodeMatcherCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean matches(GridNode node) {
		// An empty list leaves the loop without any rejection, so it matches every node.
		for (NodeMatcherCriteria each: getCriterias()) {
			if (!each.getCriteria().matches(node))
				return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof AndMatcher))
			return false;
		AndMatcher rhs = (AndMatcher) other;
		return Objects.equal(criterias, rhs.criterias);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(criterias);
	}

	@Override
	public String toString() {
		List<String> list = Lists.newArrayList();
		for (NodeMatcherCriteria each: criterias) {
			// Inside the loop the list is never empty, so each item is parenthesized; criteria A
			// and B render as "(A) and (B)".
			boolean wrap = criterias.size() > 0;
			StringBuffer sb = new StringBuffer();
			if (wrap)
				sb.append("(");
			sb.append(each.toString());
			if (wrap)
				sb.append(")");
			
			list.add(sb.toString());
		}

		return Joiner.on(" and ").join(list);
	}

	@Override
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		boolean isList = criterias.size() > 1;
		if (isList) {
			sb.append("<ul class='square'>");
		}		
		int i=0;
		for (NodeMatcherCriteria each: criterias) {
			if (isList) {
				sb.append("<li>");
			}
			sb.append("<span>").append(each.toHtml()).append("</span>");
			// The separator goes only between items: with three criteria it follows i=0 and i=1
			// but not i=2.
			if (i+1 < criterias.size())
				sb.append("<span> and </span>");
			if (isList) {
				sb.append("</li>");
			}		
			i++;
		}
		if (isList) {
			sb.append("</ul>");
		}		
		return sb.toString();
	}

	@Override
	public String getName() {
		return "AND";
	}
	
	@Override
	public boolean isValid() {
		// An empty list counts as valid here; the size bound is declared by the annotation on the
		// getter.
		for (NodeMatcherCriteria each: criterias) 
			if (!each.isValid())
				return false;
		return true;
	}
}
