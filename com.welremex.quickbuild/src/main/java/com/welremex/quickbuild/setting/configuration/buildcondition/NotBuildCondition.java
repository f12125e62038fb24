/*
 * Inverts one nested build condition: satisfied passes the same configuration to the wrapped
 * criteria and returns the opposite answer.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

import javax.validation.constraints.NotNull;

@Editable(name="If below criteria is not satisfied", order=710)
public class NotBuildCondition implements BuildCondition {

	private static final long serialVersionUID = 1L;
	
	private BuildCondition criteria;

	@Editable
	@NotNull
	public BuildCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(BuildCondition criteria) {
		this.criteria = criteria;
	}

	@Override
	public boolean satisfied(Configuration current) {
		// Validation requires criteria to be set before this is evaluated.
		return !criteria.satisfied(current);
	}

}
