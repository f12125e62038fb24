/*
 * Composite build matcher that accepts a build as soon as any wrapped criterion accepts it,
 * checking the criteria in list order.
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="Aggregate if build matches one of the specified critera", order=70)
public class OrMatcher implements BuildMatcher {

	private static final long serialVersionUID = 1L;
	
	private List<ChildMatcherCriteria> criterias;
	
	@Editable
	@Size(min=2, max=100)
	public List<ChildMatcherCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<ChildMatcherCriteria> criterias) {
		this.criterias = criterias;
	}

	/**
	 * Returns at the first criterion that gives true, so later criteria are not evaluated; for
	 * example, [false, true, X] gives true without calling X. An empty list would give false.
	 */
	@Override
	public boolean matches(Configuration configuration, Build build) {
		for (ChildMatcherCriteria each: getCriterias()) {
			if (each.getCriteria().matches(configuration, build))
				return true;
		}
		
		return false;
	}

}
