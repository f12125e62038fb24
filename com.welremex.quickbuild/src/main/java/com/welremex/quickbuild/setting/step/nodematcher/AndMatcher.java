/*
 * Matches a node only when every listed node criterion matches it, evaluating them in list order
 * and collecting the reasons from each.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="On node matching all specified criterias", order=210)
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
	public MatchResult matches(Step step, GridNode node) {
		List<String> reasons = new ArrayList<>();
		for (NodeMatcherCriteria each: getCriterias()) {
			MatchResult result = each.getCriteria().matches(step, node);
			// On the first mismatch, returns only that criterion's reasons and drops those already
			// gathered, so the message explains why the node failed.
			if (!result.isMatched())
				return new MatchResult(false, result.getReasons());
			reasons.addAll(result.getReasons());
		}
		// Reached only when every criterion matched; an empty list also ends here and matches.
		return new MatchResult(true, reasons);
	}

}
