/*
 * Inverts a nested matcher: the nested result's matched flag is flipped, while its reasons list is
 * reused as it is.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import javax.validation.constraints.NotNull;

@Editable(name="On node not matching specified criteria", order=224)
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
	public MatchResult matches(Step step, GridNode node) {
		// Relies on criteria being set, as @NotNull requires; with null criteria this call throws
		// NullPointerException.
		MatchResult result = criteria.matches(step, node);
		// Reasons stay those of the nested matcher, e.g. wrapping ServerNodeMatcher gives "Is
		// server" alongside a false result on the server.
		return new MatchResult(!result.isMatched(), result.getReasons());
	}

}
