/*
 * Inverts one nested condition, so a step runs exactly when that criterion is not satisfied.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

import javax.validation.constraints.NotNull;

@Editable(name="If below criteria is not satisfied", order=74)
public class NotExecuteCondition implements ExecuteCondition {

	private static final long serialVersionUID = 1L;

	private ExecuteCondition criteria;

	@Editable
	@NotNull
	public ExecuteCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(ExecuteCondition criteria) {
		this.criteria = criteria;
	}

	@Override
	public boolean satisfied(Step step) {
		// Validation requires the nested criterion; the result is its plain negation, with no
		// other checks.
		return !criteria.satisfied(step);
	}

}
