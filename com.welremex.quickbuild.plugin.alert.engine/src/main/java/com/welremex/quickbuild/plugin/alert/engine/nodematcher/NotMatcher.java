/*
 * Inverts a single wrapped matcher: a node matches exactly when the wrapped matcher rejects it.
 * Equality, hashing and both renderings are derived from the wrapped matcher.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.google.common.base.Objects;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import javax.validation.constraints.NotNull;

@Editable(name="Nodes not matching specified criteria", order=224)
public class NotMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	private NodeMatcher criteria;
	
	@Editable
	@NotNull
	public NodeMatcher getCriteria() {
		return criteria;
	}

	public void setCriteria(NodeMatcher criteria) {
		this.criteria = criteria;
	}

	@Override
	public boolean matches(GridNode node) {
		return !criteria.matches(node);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof NotMatcher))
			return false;
		NotMatcher rhs = (NotMatcher) other;
		return Objects.equal(criteria, rhs.criteria);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(criteria);
	}

	@Override
	public String toString() {
		// Nested output reads like "Not [name contains [x]]" because the wrapped matcher's
		// toString is embedded.
		return "Not [" + criteria + "]";
	}

	@Override
	public String getName() {
		return "NOT";
	}

	@Override
	public String toHtml() {
		return "<b>NOT</b> " + criteria.toHtml();
	}

	@Override
	public boolean isValid() {
		// A missing wrapped matcher makes this one invalid; otherwise validity is the wrapped
		// matcher's.
		return criteria != null && criteria.isValid();
	}
}
