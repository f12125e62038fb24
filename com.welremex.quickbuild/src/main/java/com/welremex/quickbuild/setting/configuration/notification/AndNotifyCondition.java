/*
 * Notify condition combining a list of criteria with logical AND; each criteria wraps another
 * condition, so conditions can nest.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.annotation.Editable;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name = "If all specified criterias are satisfied", order = 80)
public class AndNotifyCondition implements NotifyCondition {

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
		// Stops at the first unsatisfied criteria, so later ones are not evaluated; an empty list
		// would yield true.
		for (NotifyConditionCriteria each: getCriterias()) {
			if (!each.getCriteria().satisfied(notification))
				return false;
		}
		return true;
	}

}
