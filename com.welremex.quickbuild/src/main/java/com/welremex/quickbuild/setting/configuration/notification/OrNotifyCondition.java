/*
 * Notify condition combining a list of criteria with logical OR; each criteria wraps another
 * condition, allowing nested combinations.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.annotation.Editable;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name = "If one of specified criterias is satisfied", order = 90)
public class OrNotifyCondition implements NotifyCondition {

	private static final long serialVersionUID = 1L;
	
	private List<NotifyConditionCriteria> criterias;
	
	@Editable
	@Size(min=2, max=100)
	public List<NotifyConditionCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<NotifyConditionCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean satisfied(Notification notification) {
		// Returns true at the first satisfied criteria without evaluating the rest; an empty list
		// yields false.
		for (NotifyConditionCriteria each: getCriterias()) {
			if (each.getCriteria().satisfied(notification))
				return true;
		}
		return false;
	}

}
