/*
 * Combines child conditions with logical OR. It checks each wrapped criteria in list order against
 * the given configuration and stops at the first one that is met.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If one of specified criterias is satisfied", order=700)
public class OrBuildCondition implements BuildCondition {

	private static final long serialVersionUID = 1L;
	
	private List<BuildConditionCriteria> criterias;

	/**
	 * Validation requires 2 to 100 entries; with an empty list satisfied returns false, because no
	 * child can be met.
	 */
	@Editable
	@Size(min=2, max=100)
	public List<BuildConditionCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<BuildConditionCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean satisfied(Configuration current) {
		for (BuildConditionCriteria each: getCriterias()) {
			if (each.getCriteria().satisfied(current))
				return true;
		}
		return false;
	}

}
