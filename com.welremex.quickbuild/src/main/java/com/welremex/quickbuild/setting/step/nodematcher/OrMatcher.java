/*
 * Matches when any listed criteria matches, checking the entries in list order and stopping at the
 * first match.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="On node matching one of specified criterias", order=220)
public class OrMatcher implements NodeMatcher {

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
	public MatchResult matches(Step step, GridNode node) {
		List<String> reasons = new ArrayList<String>();
		// The first matching entry's reasons alone are returned; when nothing matches, all reasons
		// are collected in order, e.g. failing server and Windows checks give "Is not server", "Is
		// not Windows".
		for (NodeMatcherCriteria each: getCriterias()) {
			MatchResult result = each.getCriteria().matches(step, node);
			if (result.isMatched())
				return new MatchResult(true, result.getReasons());
			reasons.addAll(result.getReasons());
		}
		return new MatchResult(false, reasons);
	}

}
